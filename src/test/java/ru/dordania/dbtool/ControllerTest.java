/*
 * Tests the static request helpers of the base controllers against a context built by
 * TestSupport.context, which the helpers then read as the current request. Failures come as
 * FatalErrorException with fixed messages, which assertFails compares exactly. Covers parameter
 * lookup across query and form, token lookup, application name, session lookup, the CORS options
 * answer and the admin secret key check.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static play.test.Helpers.fakeRequest;

import com.google.common.collect.ImmutableMap;
import com.typesafe.config.ConfigFactory;

import org.junit.Test;

import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.authactions.MD5;
import ru.dordania.dbtool.authactions.SessionIdProvider;
import ru.dordania.exceptions.FatalErrorException;

public class ControllerTest {

    /**
     * Only FatalErrorException is caught; any other exception fails the test by propagating.
     */
    static void assertFails(String message, Runnable call) {
        try {
            call.run();
            fail("no exception, expected " + message);
        } catch (FatalErrorException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void parametersFromQueryAndForm() {
        // b is given in both query and form with different values, and e is present but empty.
        Http.Context ctx = TestSupport.context(fakeRequest("POST", "/x?a=1&b=2").bodyForm(ImmutableMap.of("b", "3", "e", "")));
        assertEquals("1", AbstractBaseController.getRequiredParameter("a"));
        // The form value wins over the query value for the same name.
        assertEquals("3", AbstractBaseController.getParameter("b"));
        assertNull(AbstractBaseController.getParameter("c"));
        // An empty value is allowed here, yet this helper still rejects a missing name, as the
        // last case below shows.
        assertEquals("", AbstractBaseController.getRequiredOrEmptyParameter("e"));
        assertFails("Empty parameter e", () -> AbstractBaseController.getRequiredParameter("e"));
        assertFails("Missing parameter c", () -> AbstractBaseController.getRequiredParameter("c"));
        assertFails("Missing parameter c", () -> AbstractBaseController.getRequiredOrEmptyParameter("c"));
        // After these reads the context args hold an entry under REQUEST_BODY.
        assertTrue(ctx.args.containsKey(AbstractBaseController.REQUEST_BODY));
    }

    @Test
    public void tokenHeaderBeatsQueryTokenReadOnGetOnly() {
        Http.Request both = fakeRequest("GET", "/x?access_token=q").header(AbstractBaseController.ACCESS_TOKEN_HEADER, "h").build();
        // The header wins when both header and query carry a token.
        assertEquals("h", AbstractBaseController.getTokenString(both));
        assertEquals("q", AbstractBaseController.getTokenString(fakeRequest("GET", "/x?access_token=q").build()));
        // The query token is read only for GET, so a POST with access_token yields null.
        assertNull(AbstractBaseController.getTokenString(fakeRequest("POST", "/x?access_token=q").build()));
        // SessionIdProvider.parseTokenString follows the same rules.
        assertEquals("h", SessionIdProvider.parseTokenString(both));
        assertNull(SessionIdProvider.parseTokenString(fakeRequest("POST", "/x?access_token=q").build()));
    }

    @Test
    public void applicationNameAndSession() {
        Http.Context ctx = TestSupport.context(fakeRequest("GET", "/x").header(AbstractBaseController.APPLICATION_NAME_HEADER, "app"));
        assertEquals("app", AbstractBaseController.getApplicationName());
        // Without a session in args getSession throws rather than returning null.
        assertFails("Session not found", AbstractBaseController::getSession);
        Session session = Session.create(1, 2);
        ctx.args.put(AbstractBaseController.SESSION, session);
        assertSame(session, AbstractBaseController.getSession());
    }

    @Test
    public void optionsAnswersWithCorsHeaders() throws Exception {
        // options completes with a plain 200 whose CORS headers allow any origin with credentials.
        Result result = new AbstractBaseController() { }.options().get();
        assertEquals(200, result.status());
        assertEquals("*", result.header("Access-Control-Allow-Origin").get());
        assertEquals(AbstractBaseController.ALLOWED_HEADERS, result.header("Access-Control-Allow-Headers").get());
        assertEquals(AbstractBaseController.ALLOWED_METHODS, result.header("Access-Control-Allow-Methods").get());
        assertEquals("true", result.header("Access-Control-Allow-Credentials").get());
    }

    @Test
    public void adminSecretKeyAndParams() {
        AbstractBaseAdminController admin = new AbstractBaseAdminController(ConfigFactory.parseString("configuration.secret = s3"));
        // A valid key is MD5 of who followed by the secret, here MD5 of "bobs3".
        TestSupport.context(fakeRequest("GET", "/x?who=bob&key=" + MD5.Do("bob" + "s3")));
        assertTrue(admin.isValidateSecretKey());
        assertNull(AbstractBaseAdminController.isValidateParams("who", "key"));
        // the digest of user6 and s3 starts with a zero
        TestSupport.context(fakeRequest("GET", "/x?who=user6&key=" + MD5.Do("user6" + "s3")));
        // This checks that the key comparison keeps the leading zero MD5.Do produces.
        assertTrue(admin.isValidateSecretKey());
        TestSupport.context(fakeRequest("GET", "/x?who=bob&key=" + MD5.Do("bob")));
        // Hashing who without the secret is rejected.
        assertFalse(admin.isValidateSecretKey());
        TestSupport.context(fakeRequest("GET", "/x?who=bob"));
        // A missing key gives false, not an exception.
        assertFalse(admin.isValidateSecretKey());
        // Only the first missing name is reported: key is missing, so other is not mentioned.
        assertEquals("Missing parameter key", AbstractBaseAdminController.isValidateParams("who", "key", "other"));
    }
}
