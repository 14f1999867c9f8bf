package example;

import com.google.inject.Inject;

import java.util.concurrent.CompletionStage;

import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.IRedisCacheService;
import ru.dordania.prototool.gateway.ISessionProvider;

/**
 * Stand-in for the sign-in service: reads the Session stored as JSON under the key
 * "Session:{sessionId}"; null when there is none.
 */
public class RedisSessionProvider implements ISessionProvider {
    private final IRedisCacheService redis;

    @Inject
    public RedisSessionProvider(IRedisCacheService redis) {
        this.redis = redis;
    }

    @Override
    public CompletionStage<Session> getSession(String sessionId) {
        // getKey(Session.class, id) gives "Session:" plus the id, with no prefix. A missing key
        // completes with null, not with a failed stage.
        return redis.supply(commands -> commands.get(redis.getKey(Session.class, sessionId)))
                .thenApply(json -> json == null ? null : redis.fromJson(json, Session.class));
    }
}
