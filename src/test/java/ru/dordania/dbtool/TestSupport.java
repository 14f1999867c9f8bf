package ru.dordania.dbtool;

import com.google.gson.Gson;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import play.api.inject.DefaultApplicationLifecycle;
import play.inject.ApplicationLifecycle;
import play.inject.DelegateApplicationLifecycle;
import play.mvc.Http;
import play.test.Helpers;

import ru.dordania.datapack.domains.identity.Session;

import scala.concurrent.ExecutionContext$;
import scala.concurrent.ExecutionContextExecutor;

/**
 * What a Play application hands the library in the tests: the Redis url, a lifecycle, an
 * executor and the current request context.
 */
public class TestSupport {
    /**
     * The REDIS_URL environment variable overrides the local default.
     */
    public static final String REDIS_URL = System.getenv().getOrDefault("REDIS_URL", "redis://localhost:6379");
    public static final ApplicationLifecycle LIFECYCLE = new DelegateApplicationLifecycle(new DefaultApplicationLifecycle());
    public static final ExecutionContextExecutor EXECUTOR = ExecutionContext$.MODULE$.global();

    public static Http.Context context(Http.RequestBuilder request) {
        Http.Context ctx = Helpers.httpContext(request.build());
        // Also set as the current context of this thread, so code run on this thread sees the
        // request.
        Http.Context.current.set(ctx);
        return ctx;
    }

    public static Session session(String sessionId, long accountId, long profileId) {
        // Gson fills the private fields directly, so the session gets the given id instead of the
        // random one of Session.create.
        return new Gson().fromJson("{\"sessionId\":\"" + sessionId + "\",\"accountId\":" + accountId
                + ",\"profileId\":" + profileId + "}", Session.class);
    }

    /**
     * Waits at most five seconds for the condition, as a listener gets its message later.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 tries 50 ms apart; the last check after the loop lets a condition met during
        // the final sleep still count.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * A redis service whose matcher hands chat.player.info messages to MATCHED.
     */
    public static class TestRedisService extends AbstractRedisService {
        /**
         * Static, so messages matched by every instance go to one queue.
         */
        public static final BlockingQueue<String> MATCHED = new LinkedBlockingQueue<>();

        public TestRedisService() {
            super(REDIS_URL, LIFECYCLE, EXECUTOR);
        }

        @Override
        protected void matcher(Matcher matcher) {
            matcher.match(RedisChannel.CHAT_PLAYER_INFO, MATCHED::add);
        }
    }
}
