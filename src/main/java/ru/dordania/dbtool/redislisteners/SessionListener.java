/*
 * Keeps the in-memory session cache in step with session changes announced on one Redis pub/sub
 * channel. Messages on other channels are ignored. A matching message is parsed as SessionMessage
 * JSON, and its type decides whether the old session is dropped, the new one added, or both.
 */
package ru.dordania.dbtool.redislisteners;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.lettuce.core.pubsub.RedisPubSubAdapter;

import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.IRedisChannel;
import ru.dordania.dbtool.ISessionInMemoryCache;
import ru.dordania.dbtool.redismessages.SessionMessage;

public class SessionListener extends RedisPubSubAdapter<String, String> {

  private ISessionInMemoryCache sessionInMemoryCache;

  private IRedisChannel redisChannel;

  private final Gson gson = new GsonBuilder().create();

  public SessionListener(ISessionInMemoryCache sessionInMemoryCache, IRedisChannel redisChannel) {
    this.sessionInMemoryCache = sessionInMemoryCache;
    this.redisChannel = redisChannel;
  }

  @Override
  public void message(String channel, String message) {
    if (redisChannel.getChannelName().equals(channel)) {
      // UPDATE and EXPIRE read the old session while UPDATE and CREATE read the new one, so each
      // type needs the matching session present in the JSON.
      final SessionMessage sessionMessage = gson.fromJson(message, SessionMessage.class);
      final Session oldSession = sessionMessage.getOldSession();
      final Session newSession = sessionMessage.getNewSession();
      switch (sessionMessage.getType()) {
        case UPDATE:
          // The old id is dropped before the new session is put, so an update that changes the
          // session id leaves no stale entry behind.
          sessionInMemoryCache.invalidate(oldSession.getSessionId());
          sessionInMemoryCache.put(newSession);

          break;
        case CREATE:
          sessionInMemoryCache.put(newSession);
          break;
        case EXPIRE:
          sessionInMemoryCache.invalidate(oldSession.getSessionId());
          break;
        default:
          break;
      }
    }
  }
}
