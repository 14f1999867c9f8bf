/*
 * Tests the two server error handlers, HttpErrorHandler answering JSON and ProtoErrorHandler
 * answering a protobuf Packet, for each exception kind. Both are built from the loaded config, a
 * simple environment, an empty source mapper and a supplier returning null, then given one
 * exception per call. The assertions fix the mapping: warnings and errors answer 200 with an error
 * body, fatal errors answer 500 in JSON but 200 in protobuf, and other exceptions are reported as
 * errors with a generated id.
 */
package ru.dordania.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.concurrent.CompletionException;

import org.junit.Test;

import play.Environment;
import play.api.OptionalSourceMapper;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import ru.dordania.exceptions.ErrorException;
import ru.dordania.exceptions.FatalErrorException;
import ru.dordania.exceptions.WarningException;
import ru.dordania.tactics.baseproto.Packet;
import ru.dordania.tactics.baseproto.RS_Error;
import ru.dordania.tactics.baseproto.RS_Warning;

import scala.Option;

public class ErrorHandlersTest {
    private static final Config CONFIG = ConfigFactory.load();
    /**
     * An empty source mapper gives the handlers no source lookup for exceptions.
     */
    private static final OptionalSourceMapper SOURCE_MAPPER = new OptionalSourceMapper(Option.empty());
    /**
     * One GET request serves every call, as the handlers' answers here do not depend on it.
     */
    private static final Http.RequestHeader REQUEST = Helpers.fakeRequest("GET", "/x").build();

    private static Result json(Throwable exception, int status) throws Exception {
        Result result = new HttpErrorHandler(CONFIG, Environment.simple(), SOURCE_MAPPER, () -> null)
                .onServerError(REQUEST, exception).toCompletableFuture().get();
        assertEquals(status, result.status());
        // Every JSON error response also carries the CORS allowed headers.
        assertEquals(AbstractBaseController.ALLOWED_HEADERS, result.header("Access-Control-Allow-Headers").get());
        return result;
    }

    private static JsonNode body(Result result) {
        return Json.parse(Helpers.contentAsString(result));
    }

    @Test
    public void jsonHandlerBodies() throws Exception {
        // The warning's own code, 3 here, becomes statusCode alongside its message.
        JsonNode warning = body(json(new WarningException("careful", 3), 200));
        assertEquals(3, warning.get("statusCode").asInt());
        assertEquals("careful", warning.get("errorMessage").asText());

        ErrorException error = new ErrorException("broken", null);
        // The CompletionException is unwrapped to its cause, so the body shows the
        // ErrorException's statusCode 6 and its id.
        JsonNode errorBody = body(json(new CompletionException(error), 200));
        assertEquals(6, errorBody.get("statusCode").asInt());
        assertEquals(error.getId(), errorBody.get("id").asText());

        // Of the kinds tested, only fatal errors answer 500, with statusCode 0.
        JsonNode fatal = body(json(new FatalErrorException("dead"), 500));
        assertEquals(0, fatal.get("statusCode").asInt());
        assertEquals("dead", fatal.get("errorMessage").asText());

        JsonNode other = body(json(new IllegalStateException("odd"), 200));
        assertEquals(6, other.get("statusCode").asInt());
        // Other exceptions report the simple class name and the message joined by a colon and a
        // space, with a fresh id.
        assertEquals("IllegalStateException: odd", other.get("errorMessage").asText());
        assertFalse(other.get("id").asText().isEmpty());
    }

    private static Packet packet(Throwable exception, Packet.PacketType type) throws Exception {
        Result result = new ProtoErrorHandler(CONFIG, Environment.simple(), SOURCE_MAPPER, () -> null)
                .onServerError(REQUEST, exception).toCompletableFuture().get();
        // Every protobuf answer has status 200, so only the Packet type tells the kinds apart.
        assertEquals(200, result.status());
        Packet packet = Packet.parseFrom(Helpers.contentAsBytes(result).toArray());
        assertEquals(type, packet.getType());
        return packet;
    }

    @Test
    public void protoHandlerPackets() throws Exception {
        RS_Warning warning = RS_Warning.parseFrom(packet(new WarningException("careful", 1), Packet.PacketType.RS_WARNING).getBody());
        assertEquals("careful", warning.getMessage());
        // Warning code 1 maps to the NOTICE warning type.
        assertEquals(RS_Warning.WarningType.NOTICE, warning.getType());

        ErrorException error = new ErrorException(null, null);
        RS_Error errorBody = RS_Error.parseFrom(packet(new CompletionException(error), Packet.PacketType.RS_ERROR).getBody());
        // A null message becomes "unknown".
        assertEquals("unknown", errorBody.getMessage());
        assertEquals(error.getId(), errorBody.getId());

        RS_Error fatal = RS_Error.parseFrom(packet(new FatalErrorException("dead"), Packet.PacketType.RS_FATAL_ERROR).getBody());
        assertEquals("dead", fatal.getMessage());
        // exceptions without a message
        assertEquals("unknown", RS_Error.parseFrom(packet(new FatalErrorException(null), Packet.PacketType.RS_FATAL_ERROR).getBody()).getMessage());
        assertEquals("unknown", RS_Warning.parseFrom(packet(new WarningException(null, 0), Packet.PacketType.RS_WARNING).getBody()).getMessage());

        RS_Error other = RS_Error.parseFrom(packet(new IllegalStateException("odd"), Packet.PacketType.RS_ERROR).getBody());
        // Unlike the JSON handler, the class name and message are joined with no separator.
        assertEquals("IllegalStateExceptionodd", other.getMessage());
        assertTrue(other.getId().length() > 0);
    }
}
