/*
 * Checks an in-memory session cache built over a Redis service and a lookup function backed by the
 * provided map, which tests fill to control what the lookup returns. The cache, map and Redis
 * service are instance fields, so each test starts with fresh ones. Sessions reach the cache
 * either by put or by messages on the session channel; those arrive asynchronously, so their
 * effect is polled with await.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import ru.dordania.commons.exceptions.MissingParameterException;
import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.redismessages.SessionMessage;
import ru.dordania.exceptions.FatalErrorException;

public class SessionCacheTest {
    private final Map<String, Session> provided = new ConcurrentHashMap<>();
    private final TestSupport.TestRedisService redis = new TestSupport.TestRedisService();
    /**
     * The lookup completes at once with whatever provided holds, null for an unknown id.
     */
    private final SessionInMemoryCache cache = new SessionInMemoryCache(redis,
            id -> CompletableFuture.completedFuture(provided.get(id))) { };

    /**
     * True while the session's id is a key of the online map.
     */
    private boolean cached(Session session) {
        return cache.getOnlineSessions().containsKey(session.getSessionId());
    }

    @Test
    public void keptInStepBySessionMessages() throws Exception {
        Session created = Session.create(11, 12);
        // CREATE carries no previous session, only the new one.
        redis.publish(RedisChannel.SESSION_ALL, new SessionMessage(null, created, SessionMessage.Type.CREATE));
        assertTrue(TestSupport.await(() -> cached(created)));
        assertEquals(12L, cache.getSession(created.getSessionId()).getProfileId());

        Session updated = Session.create(11, 13);
        // UPDATE names both sessions; the old id is expected to leave the cache as the new one
        // enters.
        redis.publish(RedisChannel.SESSION_ALL, new SessionMessage(created, updated, SessionMessage.Type.UPDATE));
        assertTrue(TestSupport.await(() -> cached(updated) && !cached(created)));

        // EXPIRE carries only the old session.
        redis.publish(RedisChannel.SESSION_ALL, new SessionMessage(updated, null, SessionMessage.Type.EXPIRE));
        assertTrue(TestSupport.await(() -> !cached(updated)));
    }

    @Test
    public void authorizeWithProfileRefreshesFromProvider() {
        try {
            cache.authorizeWithProfile(null);
            fail();
        } catch (MissingParameterException e) {
            assertEquals("Missing access token", e.getMessage());
        }
        Session session = Session.create(21, 0);
        // The cached session has profile 0; the provider holds a session with the same id and
        // profile 22, and authorizeWithProfile is expected to return the provider's one.
        cache.put(session);
        provided.put(session.getSessionId(), TestSupport.session(session.getSessionId(), 21, 22));
        assertEquals(22L, cache.authorizeWithProfile(session.getSessionId()).getProfileId());

        // A provided session whose profile is still 0 is expected to be rejected as corrupted.
        Session noProfile = Session.create(23, 0);
        provided.put(noProfile.getSessionId(), noProfile);
        try {
            cache.authorizeWithProfile(noProfile.getSessionId());
            fail();
        } catch (MissingParameterException e) {
            assertEquals("Session corrupted", e.getMessage());
        }
    }

    @Test
    public void onlineCountsAndLookups() {
        Session first = Session.create(31, 32);
        Session second = Session.create(33, 34);
        cache.put(first);
        cache.put(second);
        // The failed lookup is expected to leave an entry under "missing", which is why three
        // sessions are counted below after two puts.
        try {
            cache.getSession("missing");
            fail();
        } catch (FatalErrorException e) {
            assertEquals("Session not found. SessionId missing", e.getMessage());
        }
        assertEquals(3L, (long) cache.getCountSessions());
        // Asked accounts get a count each, 0 for one without a session, and accounts not asked get
        // no key.
        Map<Long, Integer> online = cache.isOnline(ImmutableList.of(31L, 99L));
        assertEquals(1, (int) online.get(31L));
        assertEquals(0, (int) online.get(99L));
        assertFalse(online.containsKey(33L));
        // the empty entry of the missing session is shown under a stand-in session
        assertTrue(cache.getOnlineSessions().get("missing").getAccountId() < 0);

        assertEquals(second.getSessionId(), cache.findSessionIdByAccountAndProfile(33));
        assertNull(cache.findSessionIdByAccountAndProfile(35));
        // While first is cached its id is kept; once invalidated, the id of the session found for
        // account 33 is returned instead.
        assertEquals(first.getSessionId(), cache.actualizeSessionId(first.getSessionId(), 33));
        cache.invalidate(first.getSessionId());
        assertEquals(second.getSessionId(), cache.actualizeSessionId(first.getSessionId(), 33));
    }
}
