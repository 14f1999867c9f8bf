/*
 * Play error handler that turns server errors into JSON bodies carrying the shared CORS headers.
 * It first strips PlayException and CompletionException wrappers, then picks a reply by exception
 * type: warnings and errors answer HTTP 200 with a message object, fatal errors answer 500, and
 * any other exception is logged and returned as 200 under a new random id. The body holds
 * statusCode and errorMessage, plus id for error replies. handle is public and static, so other
 * code can build the same replies.
 */
package ru.dordania.dbtool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.typesafe.config.Config;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Environment;
import play.api.OptionalSourceMapper;
import play.api.PlayException;
import play.api.routing.Router;
import play.http.DefaultHttpErrorHandler;
import play.http.HttpEntity;
import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.exceptions.ErrorException;
import ru.dordania.exceptions.FatalErrorException;
import ru.dordania.exceptions.WarningException;

@Singleton
public class HttpErrorHandler extends DefaultHttpErrorHandler {
    private static final Logger logger = LoggerFactory.getLogger(HttpErrorHandler.class);
    /**
     * With HTML escaping off, characters such as < and & appear literally in error texts.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    @Inject
    public HttpErrorHandler(Config config, Environment environment, OptionalSourceMapper sourceMapper, Provider<Router> routes) {
        super(config, environment, sourceMapper, routes);
    }

    public CompletionStage<Result> onServerError(Http.RequestHeader request, Throwable exception) {
        // Without an executor argument, supplyAsync builds the result on the common fork-join
        // pool.
        return CompletableFuture.supplyAsync(() -> handle(exception));
    }

    public static Result handle(Throwable cause) {
        // Unwrapping stops at the first non-wrapper or at a wrapper with no cause; a
        // CompletionException around a PlayException around a WarningException yields the
        // WarningException.
        while ((cause instanceof PlayException || cause instanceof CompletionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }

        // The checks run in this order, so an exception that passes more than one test takes the
        // first matching branch.
        if (cause instanceof WarningException) {
            WarningException warningException = (WarningException) cause;
            logger.warn("warning [" + warningException.getMessage() + "]");
            // The warning's own code becomes statusCode in the body, while the HTTP status stays
            // 200.
            return resultWithHeaders(Http.Status.OK, new WarningMessage(warningException.getMessage(), warningException.getCode()));
        }

        if (cause instanceof ErrorException) {
            ErrorException errorException = (ErrorException) cause;
            logger.error("error [" + errorException.getId() + "]", cause);

            // The body's statusCode is 6 for every ErrorException and for unknown exceptions, and
            // it carries the exception's id.
            return resultWithHeaders(Http.Status.OK, new ErrorMessage(errorException.getMessage(), errorException.getId()));
        }
        if (cause instanceof FatalErrorException) {
            FatalErrorException fatalErrorException = (FatalErrorException) cause;
            logger.error("fatal error", cause);

            // Only this branch sends HTTP 500; the body's statusCode is 0.
            return resultWithHeaders(Http.Status.INTERNAL_SERVER_ERROR, new WarningMessage(fatalErrorException.getMessage(), 0));
        }

        // The same id is logged and returned, linking the reply to its log entry.
        String id = UUID.randomUUID().toString();
        logger.error("internal error [" + id + "]", cause);

        // The text is the class name plus message, so a null message gives "IllegalStateException:
        // ".
        return resultWithHeaders(Http.Status.OK, new ErrorMessage(cause.getClass().getSimpleName() + ": " + (cause.getMessage() == null ? "": cause.getMessage()), id));
    }

    private static Result resultWithHeaders(int status, Message message) {
        // The JSON body is encoded as UTF-8 and gets the controller's CORS headers, so browsers
        // can read errors from other origins.
        return AbstractBaseController.withHeaders(new Result(status, HttpEntity.fromString(gson.toJson(message), "utf-8")),
                AbstractBaseController.accessControlHeaders());
    }

    /**
     * Serialized by Gson with fields statusCode, errorMessage and id.
     */
    private static class ErrorMessage extends Message {
        private final String id;

        ErrorMessage(String errorMessage, String id) {
            super(6, errorMessage);
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private static class WarningMessage extends Message {
        WarningMessage(String errorMessage, int statusCode) {
            super(statusCode, errorMessage);
        }
    }

    /**
     * The field names here become the JSON keys, so renaming them changes the response format.
     */
    private static class Message {
        private final int statusCode;
        private final String errorMessage;

        Message(int statusCode, String errorMessage) {
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

}
