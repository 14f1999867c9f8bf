/*
 * Admits a request only when its token resolves to a session with positive account and profile
 * ids, and stores that session in the context args under "session" before calling the wrapped
 * action.
 */
package ru.dordania.dbtool.authactions;

import com.google.inject.Inject;

import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.dbtool.AbstractBaseController;
import ru.dordania.dbtool.ISessionInMemoryCache;
import ru.dordania.exceptions.FatalErrorException;

public class AuthorizeWithProfileAction extends Action<AuthorizeWithProfile> {
    @Inject
    private static ISessionInMemoryCache sessionInMemoryCache;

    @Override
    public CompletionStage<Result> call(Http.Context ctx) {
        String sessionId = AbstractBaseController.getTokenString(ctx.request());
        if (sessionId == null) {
            throw new FatalErrorException("Missing access token for " + ctx.request().uri() + ctx.request().path());
        }

        Session session = sessionInMemoryCache.getSession(sessionId);
        // With a positive account id but no positive profile id, the cached entry is dropped and
        // reloaded from the session provider once; if the reloaded session still lacks a positive
        // profile id, or the account id is not positive, FatalErrorException is thrown.
        if (session.getAccountId() > 0L) {
            if (session.getProfileId() > 0L) {
                return saveSessionToContext(session, ctx);
            }
            //Обновляем сессию, что бы сщзить профид
            sessionInMemoryCache.invalidate(session.getSessionId());
            session = sessionInMemoryCache.getSession(sessionId);
            if (session.getAccountId() > 0L && session.getProfileId() > 0L) {
                return saveSessionToContext(session, ctx);
            }
        }
        throw new FatalErrorException("Session corrupted for " + ctx.request().uri() + ctx.request().path());

    }

    private CompletionStage<Result> saveSessionToContext(Session session, Http.Context ctx) {
        ctx.args.put("session", session);
        return delegate.call(ctx);
    }
}
