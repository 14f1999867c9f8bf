/*
 * Base Play controller whose static helpers read request parameters, headers and per-request
 * values kept in the Http.Context args map, and which supplies CORS headers. Parameters are merged
 * from the query string and, for POST, the form or multipart body, then cached in args under
 * REQUEST_BODY so that getParameter and getRequiredParameter reuse one map for the rest of the
 * request. Token, service token, locale and session are only read from args here, so they must be
 * placed there before these getters are called. options() answers CORS preflight with the shared
 * header map, and Gson turns parameter maps into JSON for debug logging.
 */
package ru.dordania.dbtool;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.commons.identity.ServiceToServiceToken;
import ru.dordania.commons.identity.Token;
import ru.dordania.datapack.domains.identity.Session;
import ru.dordania.exceptions.FatalErrorException;

public abstract class AbstractBaseController extends Controller {
    /**
     * The logger is named "access" instead of after the class, so request lines logged at debug
     * level go to that category.
     */
    private static final Logger log = LoggerFactory.getLogger("access");

    public static final String ACCESS_TOKEN_HEADER = "X-Access-Token";
    public static final String TOKEN = "token";
    public static final String SERVICE_TOKEN = "service_token";
    public static final String LOCALE = "locale";
    public static final String SESSION = "session";

    public static final String APPLICATION_NAME_HEADER = "X-Application-Name";
    public static final String REQUEST_SENT_TIME = "X-Request-Sent-Time";
    public static final String SESSION_ID_HEADER = "X-Session-Id";
    /**
     * The header list is built from the header constants, so renaming one of them also changes
     * what browsers are allowed to send.
     */
    public static final String ALLOWED_HEADERS = "Accept, " + ACCESS_TOKEN_HEADER + ", " + APPLICATION_NAME_HEADER + ", " + REQUEST_SENT_TIME + ", " + SESSION_ID_HEADER;
    public static final String ALLOWED_METHODS = "GET, POST, OPTIONS";
    public static final String REQUEST_BODY = "requestBody";

    private static final Gson gson = new GsonBuilder().create();

    /**
     * One static map is shared by every response and returned as is by accessControlHeaders, so
     * callers must not modify it.
     */
    private static final Map<String, String> headersMap = new HashMap<>();

    static {
        headersMap.put("Access-Control-Allow-Methods", ALLOWED_METHODS);
        headersMap.put("Access-Control-Allow-Origin", "*");
        headersMap.put("Access-Control-Allow-Headers", ALLOWED_HEADERS);
        headersMap.put("Access-Control-Allow-Credentials", "true");
    }

    /**
     * The map goes into args so later lookups in the same request skip re-parsing; logging works
     * on a copy, so removing access_token leaves the cached map intact.
     */
    private static void storeRequestBody(Map<String, String[]> reqBody, Http.Request request) {
        Http.Context context = ctx();
        context.args.put(REQUEST_BODY, reqBody);
        if (log.isDebugEnabled()) {
            // the access token may arrive as a query parameter and must not end up in the log
            Map<String, String[]> logged = reqBody == null ? null : new HashMap<>(reqBody);
            if (logged != null) {
                logged.remove("access_token");
            }
            log.debug(request.remoteAddress() + " " + request.method() + " " + request.path() + " " + toJson(logged));
        }
    }

    private static Map<String, String[]> getRequestBody() {
        Map<String, String[]> reqBody = null;
        if (ctx().args.containsKey(REQUEST_BODY)) {
            reqBody = (Map<String, String[]>) ctx().args.get(REQUEST_BODY);
        }

        return reqBody;
    }

    /**
     * An empty cached map counts as not cached, so a request with no parameters is parsed again on
     * every lookup.
     */
    private static Map<String, String[]> getCachedRequestParameters(Http.Request request) {
        Map<String, String[]> params = getRequestBody();
        if (params == null || params.isEmpty()) {
            params = getRequestParameters(request);
            storeRequestBody(params, request);
        }
        return params;
    }

    public static Map<String, String[]> getRequestParameters(Http.Request request) {
        // The query string is copied into a new map so POST fields can be added without touching
        // the request's own map; putAll lets a form field replace a query key with the same name.
        Map<String, String[]> params = new HashMap<>(request.queryString());
        if ("POST".equals(request.method())) {
            Map<String, String[]> paramsPost = request.body().asFormUrlEncoded();
            // A multipart body is tried only when plain form decoding gives nothing, and an empty
            // map is used when neither applies.
            if (paramsPost == null && request.body().asMultipartFormData() != null) {
                paramsPost = request.body().asMultipartFormData().asFormUrlEncoded();
            }
            if (paramsPost == null) {
                paramsPost = Maps.newHashMap();
            }
            params.putAll(paramsPost);
        }
        return params;
    }

    public static String getTokenString(Http.Request request) {
        String tokenString = parseHeader(ACCESS_TOKEN_HEADER, request);
        // The header wins. The access_token query parameter is read only for GET, so with
        // "?access_token=abc" and no header a GET returns "abc" and a POST returns null.
        if (tokenString == null && "GET".equalsIgnoreCase(request.method())) {
            String[] params = request.queryString().get("access_token");
            tokenString = params != null && params.length > 0 ? params[0] : null;
        }
        return tokenString;
    }

    public static String getApplicationName() {
        return parseHeader(APPLICATION_NAME_HEADER, request());
    }

    public static String getRequiredParameter(String paramName) {
        return getRequiredParameter(paramName, getCachedRequestParameters(request()));
    }

    public static String getRequiredParameter(String paramName, Map<String, String[]> params) {
        return getRequiredParameter(paramName, params.get(paramName));
    }

    /**
     * Only the first value counts. Absent and empty give different messages: "?id=" fails as
     * empty, a missing id fails as missing.
     */
    private static String getRequiredParameter(String paramName, String[] list) {
        if (list == null || list.length <= 0) {
            throw new FatalErrorException("Missing parameter " + paramName);
        } else if (list[0].isEmpty()) {
            throw new FatalErrorException("Empty parameter " + paramName);
        } else {
            return list[0];
        }
    }

    /**
     * Returns null when nothing was stored under TOKEN; getServiceToken and getLocale behave the
     * same way.
     */
    public static Token getToken() {
        Token token = null;
        if (ctx().args.containsKey(TOKEN)) {
            token = (Token) ctx().args.get(TOKEN);
        }

        return token;
    }

    public static ServiceToServiceToken getServiceToken() {
        ServiceToServiceToken token = null;
        if (ctx().args.containsKey(SERVICE_TOKEN)) {
            token = (ServiceToServiceToken) ctx().args.get(SERVICE_TOKEN);
        }

        return token;
    }

    public static String getLocale() {
        String locale = null;
        if (ctx().args.containsKey(LOCALE)) {
            locale = (String) ctx().args.get(LOCALE);
        }

        return locale;
    }

    public CompletableFuture<Result> options() {
        return CompletableFuture.supplyAsync(() -> withHeaders(ok(), accessControlHeaders()));
    }

    /**
     * Each withHeader call returns a new Result, so the loop must reassign result or the added
     * headers are lost.
     */
    public static Result withHeaders(Result result, Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            result = result.withHeader(entry.getKey(), entry.getValue());
        }

        return result;
    }

    public static Map<String, String> accessControlHeaders() {
        return headersMap;
    }

    /**
     * Unlike the other args getters, a missing or null session throws instead of returning null.
     */
    public static Session getSession() {
        Session session = null;
        if (ctx().args.containsKey(SESSION)) {
            session = (Session) ctx().args.get(SESSION);
        }

        if (session == null) {
            throw new FatalErrorException("Session not found");
        }

        return session;
    }

    protected static <T> String toJson(T src) {
        return gson.toJson(src);
    }

    protected static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static String checkString(String string, String defaultValue) {
        return string == null ? defaultValue : string;
    }

    /**
     * Accepts an empty value, unlike getRequiredParameter: "?name=" returns "" here but throws
     * there; only an absent parameter throws.
     */
    public static String getRequiredOrEmptyParameter(String paramName) {
        String param = getParameter(paramName);
        if (param == null) {
            throw new FatalErrorException("Missing parameter " + paramName);
        }

        return param;
    }

    public static String getParameter(String paramName) {
        String[] params = getCachedRequestParameters(request()).get(paramName);

        if (params != null && params.length > 0) {
            return params[0];
        }
        return null;
    }

    public static String parseHeader(String headerName, Http.Request request) {
        // getHeaders().get gives an Optional, which is unwrapped to null when the header is
        // absent.
        return request.getHeaders().get(headerName).orElse(null);
    }
}
