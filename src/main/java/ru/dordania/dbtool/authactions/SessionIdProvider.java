/*
 * Finds the access token in the X-Access-Token header, and for GET requests falls back to the
 * first access_token query value; returns null if neither has one.
 */
package ru.dordania.dbtool.authactions;

import play.mvc.Http;

import ru.dordania.dbtool.AbstractBaseController;

public class SessionIdProvider {
    private static final String ACCESS_TOKEN_HEADER = "X-Access-Token";

    public static String parseTokenString(Http.Request request) {
        String tokenString = AbstractBaseController.parseHeader(ACCESS_TOKEN_HEADER, request);

        // Other methods never read the query string.
        if (tokenString == null && "GET".equalsIgnoreCase(request.method())) {
            String[] params = request.queryString().get("access_token");
            tokenString = params != null && params.length > 0 ? params[0] : null;
        }

        return tokenString;
    }
}
