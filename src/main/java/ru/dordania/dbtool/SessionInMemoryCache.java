/*
 * Keeps sessions in a local Guava cache keyed by session id, loading missing ones on demand from
 * an ISessionProvider, and subscribes to the session.all Redis channel through a SessionListener
 * that is given this cache. Values are Optional so that an id the provider does not know is cached
 * as empty and reported as not found. The profile check reloads a session once when its profile id
 * is not yet set, and the presence queries scan the cache's map view, so they only see sessions
 * currently held in memory.
 */
package ru.dordania.dbtool;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ru.dordania.commons.exceptions.MissingParameterException;
import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.redislisteners.SessionListener;
import ru.dordania.exceptions.ErrorException;
import ru.dordania.exceptions.FatalErrorException;
import ru.dordania.prototool.gateway.ISessionProvider;

public abstract class SessionInMemoryCache implements ISessionInMemoryCache {

    protected LoadingCache<String, Optional<Session>> cache;

    public SessionInMemoryCache(IRedisChannelService redisChannelService, ISessionProvider sessionProvider) {
        // Entries expire one hour after their last access, so an active session stays cached while
        // an idle one is fetched from the provider again on its next use.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterAccess(1, TimeUnit.HOURS)
                .removalListener(new RemovalListener<String, Optional<Session>>() {
                                     @Override
                                     public void onRemoval(RemovalNotification<String, Optional<Session>> removalNotification) {
                                         if (removalNotification.getCause() == RemovalCause.EXPIRED) {
                                         }
                                     }
                                 }

                ).build(new CacheLoader<String, Optional<Session>>() {
                    @Override
                    public Optional<Session> load(String sessionId) throws ExecutionException, InterruptedException {
                        // Blocks the loading thread until the provider's future completes; a null
                        // result becomes an empty Optional, which is cached like any other value
                        // until it expires or is invalidated.
                        return Optional.ofNullable(sessionProvider.getSession(sessionId).toCompletableFuture().get());
                    }
                });
        // Subscribes only after cache has been built, so a message delivered to the listener
        // straight away finds a ready cache.
        redisChannelService.subscribe(RedisChannel.SESSION_ALL, new SessionListener(this, RedisChannel.SESSION_ALL));
    }

    @Override
    public Session authorizeWithProfile(final String accessTokenStr) {
        if (accessTokenStr == null) {
            throw new MissingParameterException("Missing access token", null);
        }
        Session session = getSession(accessTokenStr);
        // A positive account id with a profile id of zero or below triggers one
        // invalidate-and-reload; e.g. account 7 with profile 0 is refetched, and if the provider
        // still returns profile 0 the call fails as corrupted. An account id of zero or below
        // fails at once.
        if (session.getAccountId() > 0L) {
            if (session.getProfileId() > 0L) {
                return session;
            }
            //Обновляем сессию, что бы сщзить профид
            invalidate(session.getSessionId());
            session = getSession(accessTokenStr);
            if (session.getAccountId() > 0L && session.getProfileId() > 0L) {
                return session;
            }
        }
        throw new MissingParameterException("Session corrupted", null);

    }

    @Override
    public Session getSession(final String accessTokenStr) {
        try {
            // An empty Optional, meaning the provider had no session, becomes FatalErrorException,
            // while a checked failure during loading becomes ErrorException.
            return cache.get(accessTokenStr).orElseThrow(() -> new FatalErrorException("Session not found. SessionId " + accessTokenStr));
        } catch (ExecutionException e) {
            throw new ErrorException("Session not found. Find error.", e);
        }

    }

    @Override
    public void invalidate(String sessionId) {
        cache.invalidate(sessionId);
    }

    @Override
    public void put(Session session) {
        cache.put(session.getSessionId(), Optional.of(session));
    }

    @Override
    public Long getCountSessions() {
        // Guava's size may still count expired entries not yet cleaned up, while the map view
        // skips them; for sizes under 10 the count is taken from a snapshot of that view. Ids
        // cached as empty are counted too.
        long size = cache.size();
        if (size < 10) {
            //При малом количестве пересчитываем по копии карты кеша
            size = Maps.newHashMap(cache.asMap()).size();
        }
        return size;
    }

    @Override
    public Map<Long, Integer> isOnline(List<Long> ids) {
        // Only present sessions contribute account ids; ids cached as empty are skipped.
        Set<Long> online = cache.asMap().values().stream()
                .filter(Optional::isPresent)
                .map(s -> s.get().getAccountId())
                .collect(Collectors.toSet());
        // Each requested id maps to 1 or 0; repeated ids keep one entry, e.g. ids [5, 5, 9] with
        // only 5 online give {5=1, 9=0}.
        return ids.stream()
                .collect(Collectors.toMap(id -> id,
                        id -> {
                            if (online.contains(id)) {
                                return 1;
                            } else {
                                return 0;
                            }
                        },
                        (first, second) -> first
                ));
    }

    @Override
    public Map<String, Session> getOnlineSessions() {
        Map<String, Session> out = new HashMap<String, Session>();
        // Ids cached as empty still appear, paired with a placeholder Session built from a random
        // negative number and -1, so the result has an entry for every cached key.
        cache.asMap().forEach((k, v) -> out.put(k, v.orElse(Session.create(-1 * ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE), -1))));
        return out;
    }

    @Override
    public String findSessionIdByAccountAndProfile(long accountId) {
        // Returns the first session found for the account, or null when none; with several
        // sessions for one account, which one wins depends on the map's iteration order.
        for (Optional<Session> oSession : cache.asMap().values()) {
            if (!oSession.isPresent()) continue;
            Session session = oSession.get();

            if (session.getAccountId() == accountId) {
                return session.getSessionId();
            }
        }
        return null;
    }

    @Override
    public String actualizeSessionId(String sessionId, long accountId) {
        try {
            // getSession may load from the provider; any exception it throws, including a
            // not-found session or a load failure, sends the call to the account search below.
            Session session = getSession(sessionId);
            if (session != null) {
                return sessionId;
            }
        }catch (Exception e){
            //сессия не нашлась в кеше, будем искать новую
        }
        return findSessionIdByAccountAndProfile(accountId);
    }
}
