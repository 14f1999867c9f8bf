/*
 * Turns uncaught server errors in Play into protobuf Packet responses. onServerError passes the
 * throwable to handle on a background task. handle first strips PlayException and
 * CompletionException wrappers to reach the underlying cause, then picks a packet type from the
 * cause's class: warning, error, fatal error, or, for any other exception, an internal error with
 * a fresh random id. The packet bytes are always sent with HTTP status 200, so clients tell
 * failures apart by the packet type rather than the status code.
 */
package ru.dordania.dbtool;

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
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

import ru.dordania.exceptions.ErrorException;
import ru.dordania.exceptions.FatalErrorException;
import ru.dordania.exceptions.WarningException;
import ru.dordania.tactics.baseproto.Packet;
import ru.dordania.tactics.baseproto.RS_Error;
import ru.dordania.tactics.baseproto.RS_Warning;

@Singleton
public class ProtoErrorHandler extends DefaultHttpErrorHandler {
    private static final Logger logger = LoggerFactory.getLogger(ProtoErrorHandler.class);

    @Inject
    public ProtoErrorHandler(Config config, Environment environment, OptionalSourceMapper sourceMapper, Provider<Router> routes) {
        super(config, environment, sourceMapper, routes);
    }

    @Override
    public CompletionStage<Result> onServerError(Http.RequestHeader request, Throwable exception) {
        // supplyAsync without an executor runs handle on the common ForkJoin pool, so logging and
        // packet building happen off the calling thread.
        return CompletableFuture.supplyAsync(
                () -> handle(exception)
        );
    }

    private static Result handle(Throwable cause) {
        // Unwraps only while the wrapper has a cause; e.g. a CompletionException wrapping a
        // PlayException wrapping a WarningException ends on the WarningException. A wrapper with
        // no cause stays as it is and falls to the internal-error branch.
        while ((cause instanceof PlayException || cause instanceof CompletionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }

        Packet packet;
        if (cause instanceof WarningException) {
            WarningException warningException = (WarningException) cause;
            logger.warn("warning [" + warningException.getMessage() + "]");
            // The warning type comes from the exception's numeric code through the protobuf enum
            // lookup; a null message is sent as "unknown".
            packet = Packet.newBuilder().
                    setType(Packet.PacketType.RS_WARNING).
                    setBody(RS_Warning.newBuilder().setMessage(warningException.getMessage() == null ? "unknown" : warningException.getMessage()).
                            setType(RS_Warning.WarningType.forNumber(warningException.getCode())).
                            build().
                            toByteString()).
                    build();

        } else if (cause instanceof ErrorException) {
            ErrorException errorException = (ErrorException) cause;
            logger.error("error [" + errorException.getId() + "]\n", cause);
            packet = Packet.newBuilder().
                    setType(Packet.PacketType.RS_ERROR).
                    setBody(RS_Error.newBuilder().setMessage(errorException.getMessage() == null ? "unknown" : errorException.getMessage()).
                            setId(errorException.getId()).
                            build().
                            toByteString()).
                    build();

        } else if (cause instanceof FatalErrorException) {
            // Fatal errors reuse the RS_Error body but set no id, unlike the two other error
            // branches.
            FatalErrorException fatalErrorException = (FatalErrorException) cause;
            logger.error("fatal error [" + fatalErrorException.getMessage() + "]\n", cause);
            packet = Packet.newBuilder().
                    setType(Packet.PacketType.RS_FATAL_ERROR).
                    setBody(RS_Error.newBuilder().
                            setMessage(fatalErrorException.getMessage() == null ? "unknown" : fatalErrorException.getMessage()).
                            build().
                            toByteString()).
                    build();

        } else {
            // Unknown exceptions get a random UUID that is both logged with the stack trace and
            // sent to the client, so a client report can be matched to the log entry.
            String id = UUID.randomUUID().toString();
            logger.error("internal error [" + id + "]\n", cause);
            // The message joins the class simple name and the message with no separator; e.g. an
            // IllegalStateException with message "x" yields "IllegalStateExceptionx".
            packet = Packet.newBuilder().
                    setType(Packet.PacketType.RS_ERROR).
                    setBody(RS_Error.newBuilder().
                            setMessage(cause.getClass().getSimpleName() + (cause.getMessage() == null ? "unknown" : cause.getMessage())).
                            setId(id).
                            build().toByteString()).
                    build();
        }
        return Results.ok(packet.toByteArray());
    }
}
