/*
 * Serves sample endpoints on the admin controller base class, each building a Result from request
 * parameters or from the session that an action annotation stores before the method body runs.
 * Annotations such as CheckParam, Authorize and AuthorizeWithPassword wrap a method in actions
 * that check the request first, so the bodies assume those checks passed. admin checks its
 * parameters and key inline instead, and fail throws one of four exception kinds chosen by a
 * parameter for the error handlers to answer.
 */
package controllers;

import com.google.inject.Inject;
import com.typesafe.config.Config;

import java.util.concurrent.CompletableFuture;

import play.mvc.Result;

import ru.dordania.dbtool.AbstractBaseAdminController;
import ru.dordania.dbtool.Authorize;
import ru.dordania.dbtool.authactions.AuthorizeWithAccount;
import ru.dordania.dbtool.authactions.AuthorizeWithPassword;
import ru.dordania.dbtool.authactions.AuthorizeWithProfile;
import ru.dordania.dbtool.authactions.CheckParam;
import ru.dordania.exceptions.ErrorException;
import ru.dordania.exceptions.FatalErrorException;
import ru.dordania.exceptions.WarningException;

public class ExampleController extends AbstractBaseAdminController {

    @Inject
    public ExampleController(Config configuration) {
        super(configuration);
    }

    @CheckParam(name = "a")
    @CheckParam(name = "b")
    public Result params() {
        return ok("a=" + getRequiredParameter("a") + " b=" + getParameter("b"));
    }

    @Authorize
    public Result authorize() {
        return sessionAsJson();
    }

    @AuthorizeWithAccount
    public Result account() {
        return sessionAsJson();
    }

    @AuthorizeWithProfile
    public Result profile() {
        return sessionAsJson();
    }

    private Result sessionAsJson() {
        // getSession throws when no action stored a session in the context, so only annotated
        // methods call this.
        return ok(toJson(getSession())).as("application/json");
    }

    @AuthorizeWithPassword(name = "grant", log = true)
    public Result grant() {
        return ok("granted to account " + getParameter("accountId"));
    }

    public Result admin() {
        // isValidateParams returns null when every named parameter is present, otherwise a message
        // such as "Missing parameter key".
        String missing = isValidateParams("who", "key");
        if (missing != null) {
            return badRequest(missing);
        }
        // The key must be the MD5 hex of who followed by configuration.secret, so who=bob with
        // secret s3 needs MD5 of "bobs3".
        return isValidateSecretKey() ? ok("welcome " + getParameter("who")) : forbidden("Wrong key");
    }

    public Result fail() {
        // getRequiredParameter throws when kind is absent, before any case is reached.
        switch (getRequiredParameter("kind")) {
            case "warning":
                throw new WarningException("A warning", 1);
            case "error":
                throw new ErrorException("An error", null);
            case "fatal":
                throw new FatalErrorException("A fatal error");
            default:
                throw new IllegalStateException("Something else");
        }
    }

    public CompletableFuture<Result> preflight(String path) {
        // Answers any CORS preflight with 200 and the Access-Control-Allow headers, whatever the
        // path.
        return options();
    }
}
