/*
 * Play action that reads an access token from the X-Access-Token header or, on GET, the
 * access_token query parameter, resolves it to a Session through the in-memory cache, and stores
 * that session in the context args before calling the wrapped action.
 */
package ru.dordania.dbtool;

import com.google.inject.Inject;

import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.commons.exceptions.MissingParameterException;
import ru.dordania.datapack.domains.identity.Session;

public class AuthorizeAction extends Action<Authorize> {
    private static final String ACCESS_TOKEN_HEADER = "X-Access-Token";
    @Inject
    private static ISessionInMemoryCache sessionInMemoryCache;

    @Override
    public CompletionStage<Result> call(Http.Context ctx) {
        String tokenString = parseTokenString(ctx.request());
        Session session = authorize(tokenString);
        // Stored before delegating so the wrapped action can read the session from ctx.args under
        // this key.
        ctx.args.put("session", session);
        return delegate.call(ctx);
    }

    private static String parseTokenString(Http.Request request) {
        String tokenString = AbstractBaseController.parseHeader(ACCESS_TOKEN_HEADER, request);
        // GET requests may pass the token as a query parameter instead of the header
        if (tokenString == null && "GET".equalsIgnoreCase(request.method())) {
            String[] params = request.queryString().get("access_token");
            // Only the first value counts; an absent or empty parameter leaves null.
            tokenString = params != null && params.length > 0 ? params[0] : null;
        }
        return tokenString;
    }

    private static Session authorize(String accessToken) {
        if (accessToken == null) {
            // Thrown before the cache lookup and out of call, so delegate never runs without a
            // token.
            throw new MissingParameterException("Missing access token", null);
        }
        return sessionInMemoryCache.getSession(accessToken);
    }

}
