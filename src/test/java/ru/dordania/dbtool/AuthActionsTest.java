/*
 * Tests the authorize and parameter-check actions by chaining them by hand instead of starting a
 * Play application. Class setup binds a session cache whose loader reads the provided map and
 * counts calls in loads, a config with secret s3 and an event logger that appends to events, then
 * statically injects these into the action classes. Each test calls run with the name of an
 * annotated dummy method below and an expected status, and an action that accepts stores the
 * session in the context args, where session() reads it back. The static collections are shared by
 * all tests and never cleared.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static play.test.Helpers.fakeRequest;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.mvc.With;
import play.test.Helpers;

import ru.dordania.commons.exceptions.MissingParameterException;
import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.authactions.AuthorizeWithAccount;
import ru.dordania.dbtool.authactions.AuthorizeWithAccountAction;
import ru.dordania.dbtool.authactions.AuthorizeWithPassword;
import ru.dordania.dbtool.authactions.AuthorizeWithPasswordAction;
import ru.dordania.dbtool.authactions.AuthorizeWithProfile;
import ru.dordania.dbtool.authactions.AuthorizeWithProfileAction;
import ru.dordania.dbtool.authactions.CheckParam;
import ru.dordania.dbtool.authactions.CheckParams;
import ru.dordania.dbtool.authactions.MD5;
import ru.dordania.exceptions.FatalErrorException;
import ru.dordania.prototool.gateway.impl.LoggerCustomEventWithFileExternalSync;

public class AuthActionsTest {
    /**
     * Sessions the loader returns by id; an id not put here loads as null.
     */
    private static final Map<String, Session> provided = new ConcurrentHashMap<>();
    /**
     * Counts loader calls, so a test can tell a cache hit from a reload.
     */
    private static final AtomicInteger loads = new AtomicInteger();
    /**
     * Events logged by the password action, each as accountId, profileId, name and its params
     * sorted by key.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static ISessionInMemoryCache cache;

    @BeforeClass
    public static void injectAsAnApplication() {
        // The loader completes at once with the stored session or null, and bumps loads on every
        // call.
        cache = new SessionInMemoryCache(new TestSupport.TestRedisService(), id -> {
            loads.incrementAndGet();
            return CompletableFuture.completedFuture(provided.get(id));
        }) { };
        Guice.createInjector(binder -> {
            binder.bind(ISessionInMemoryCache.class).toInstance(cache);
            // s3 is the secret a valid signature must be hashed with in the password test.
            binder.bind(Config.class).toInstance(ConfigFactory.parseString("configuration.secret = s3"));
            binder.bind(LoggerCustomEventWithFileExternalSync.class).toInstance(new LoggerCustomEventWithFileExternalSync() {
                @Override
                public void addCustomEvent(long accountId, long profileId, String name, Map<String, String> params) {
                    events.add(accountId + " " + profileId + " " + name + " " + new TreeMap<>(params));
                }
            });
            // This must happen before any test, since run creates the actions by reflection and
            // they reach the bound services only through static members.
            binder.requestStaticInjection(AuthorizeAction.class, AuthorizeWithAccountAction.class,
                    AuthorizeWithProfileAction.class, AuthorizeWithPasswordAction.class);
        });
    }

    /**
     * These methods only carry annotations for run to read; their bodies never run.
     */
    @Authorize
    public void authorized() { }

    @AuthorizeWithAccount
    public void withAccount() { }

    @AuthorizeWithProfile
    public void withProfile() { }

    @AuthorizeWithPassword(name = "grant", log = true)
    public void withPassword() { }

    /**
     * Repeated CheckParam annotations compile into one CheckParams container, which run unpacks.
     */
    @CheckParam(name = "a")
    @CheckParam(name = "b")
    public void checked() { }

    /**
     * Wraps the method's action annotations around an endpoint answering 200, as Play does.
     */
    @SuppressWarnings("unchecked")
    private static Result run(String method, Http.RequestBuilder request, int status) throws Exception {
        Http.Context ctx = TestSupport.context(request);
        // Innermost endpoint answering 200 "done", so a 200 means every action passed the request
        // on.
        Action<?> chain = new Action.Simple() {
            @Override
            public CompletableFuture<Result> call(Http.Context context) {
                return CompletableFuture.completedFuture(Results.ok("done"));
            }
        };
        Annotation[] annotations = AuthActionsTest.class.getMethod(method).getAnnotations();
        // Each annotation wraps the chain built so far, so the last one in the array becomes the
        // outermost action and runs first.
        for (Annotation annotation : Stream.of(annotations).flatMap(a -> a instanceof CheckParams
                ? Stream.of(((CheckParams) a).value()) : Stream.of(a)).toArray(Annotation[]::new)) {
            Action<Annotation> action = (Action<Annotation>) annotation.annotationType().getAnnotation(With.class).value()[0].newInstance();
            action.configuration = annotation;
            action.delegate = chain;
            chain = action;
        }
        // An exception thrown by an action propagates out of run unchanged for assertThrows; a
        // failed future would instead surface as ExecutionException.
        Result result = chain.call(ctx).toCompletableFuture().get(5, TimeUnit.SECONDS);
        // The response body is the assertion message, so a wrong status shows what the action
        // answered.
        assertEquals(Helpers.contentAsString(result), status, result.status());
        return result;
    }

    private static void assertThrows(Class<? extends Exception> type, String method, Http.RequestBuilder request) throws Exception {
        try {
            run(method, request, 200);
            // fail throws AssertionError, which is not an Exception, so it escapes the catch
            // below.
            fail("no " + type.getSimpleName());
        } catch (Exception e) {
            // Compares the exact class, so a subclass of the expected type fails.
            assertEquals(type, e.getClass());
        }
    }

    private static Session provide(long accountId, long profileId) {
        Session session = Session.create(accountId, profileId);
        // Registers the session under its own id so the cache loader finds it.
        provided.put(session.getSessionId(), session);
        return session;
    }

    private static Session session() {
        // Reads the session the last accepting action stored in the current context that run set
        // up.
        return (Session) Http.Context.current().args.get("session");
    }

    private static Http.RequestBuilder withToken(Session session) {
        // Sends the session id in the access token header rather than in the query.
        return fakeRequest("GET", "/x").header(AbstractBaseController.ACCESS_TOKEN_HEADER, session.getSessionId());
    }

    @Test
    public void authorizePutsAnySessionFound() throws Exception {
        // A missing token is a missing parameter, while an unknown token is fatal because the
        // loader returns null for it.
        assertThrows(MissingParameterException.class, "authorized", fakeRequest("GET", "/x"));
        assertThrows(FatalErrorException.class, "authorized", fakeRequest("GET", "/x?access_token=unknown"));
        Session session = provide(0, 0);
        // Account 0 and profile 0 still pass plain Authorize.
        run("authorized", fakeRequest("GET", "/x?access_token=" + session.getSessionId()), 200);
        assertEquals(session.getSessionId(), session().getSessionId());
    }

    @Test
    public void authorizeWithAccountNeedsAccount() throws Exception {
        assertThrows(FatalErrorException.class, "withAccount", fakeRequest("GET", "/x"));
        // Account id 0 counts as no account even when the token resolves.
        assertThrows(FatalErrorException.class, "withAccount", withToken(provide(0, 3)));
        Session session = provide(5, 0);
        run("withAccount", withToken(session), 200);
        assertEquals(5L, session().getAccountId());
    }

    @Test
    public void authorizeWithProfileRefreshesOnce() throws Exception {
        assertThrows(FatalErrorException.class, "withProfile", fakeRequest("GET", "/x"));
        // Profile id 0 fails the profile check.
        assertThrows(FatalErrorException.class, "withProfile", withToken(provide(5, 0)));

        Session session = provide(5, 0);
        // The cache holds a copy with profile 0 while the loader has profile 6, so the action must
        // reload once and then serve the reloaded session from the cache, which assertSame checks.
        cache.put(session);
        provided.put(session.getSessionId(), TestSupport.session(session.getSessionId(), 5, 6));
        int before = loads.get();
        run("withProfile", withToken(session), 200);
        Session found = session();
        assertEquals(6L, found.getProfileId());
        assertEquals(before + 1, loads.get());
        run("withProfile", withToken(session), 200);
        assertSame(found, session());
    }

    /**
     * Signs the sorted name=value pairs joined with no separator, then the secret; for timestamp
     * 1000 and secret s3 the hashed text is accountId=7profileId=8timestamp=1000v=1s3.
     */
    private static String signed(long timestamp, String secret) {
        String signature = MD5.Do("accountId=7profileId=8timestamp=" + timestamp + "v=1" + secret);
        return "/x?accountId=7&profileId=8&timestamp=" + timestamp + "&v=1&signature=" + signature;
    }

    @Test
    public void authorizeWithPasswordChecksSignatureAndTimestamp() throws Exception {
        // Timestamps are in seconds.
        long now = System.currentTimeMillis() / 1000L;
        // A missing signature answers 400 rather than throwing.
        run("withPassword", fakeRequest("GET", "/x?accountId=7&timestamp=" + now), 400);
        run("withPassword", fakeRequest("GET", signed(now, "wrong")), 400);
        // A timestamp two hours old is rejected even with the right secret.
        run("withPassword", fakeRequest("GET", signed(now - 7200, "s3")), 400);
        // Rejected requests log no event.
        assertTrue(events.isEmpty());

        // Form parameters are signed the same way, in name order whatever order they are sent in.
        run("withPassword", fakeRequest("POST", "/x").bodyForm(ImmutableMap.of("v", "1", "profileId", "8",
                "timestamp", String.valueOf(now), "accountId", "17",
                "signature", MD5.Do("accountId=17profileId=8timestamp=" + now + "v=1s3"))), 200);
        // The event may arrive after the response, so the test waits for it.
        assertTrue(TestSupport.await(() -> !events.isEmpty()));
        // The event name is Admin# plus the annotation name, the ids come from accountId and
        // profileId, and the params keep the other fields except signature.
        assertEquals("17 8 Admin#grant {timestamp=" + now + ", v=1}", events.get(0));
    }

    @Test
    public void checkParamNamesTheMissingOne() throws Exception {
        // An empty value satisfies CheckParam as long as the name is present.
        run("checked", fakeRequest("POST", "/x?a=1").bodyForm(ImmutableMap.of("b", "")), 200);
        // A 400 body names the missing parameter.
        assertEquals("Missing parameter a", Helpers.contentAsString(run("checked", fakeRequest("GET", "/x?b=1"), 400)));
        assertEquals("Missing parameter b", Helpers.contentAsString(run("checked", fakeRequest("GET", "/x?a=1"), 400)));
    }
}
