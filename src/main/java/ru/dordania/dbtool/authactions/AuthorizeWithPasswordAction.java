/*
 * Guards requests with a signed parameter set: it flattens the request parameters to single
 * values, checks the signature and then the timestamp, and only then calls the wrapped action.
 * When the annotation's log flag is set and the wrapped action finishes without error, it records
 * a custom event with the parameters, asynchronously and without changing the returned result. The
 * shared secret is read from configuration.secret in the injected Config.
 */
package ru.dordania.dbtool.authactions;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.typesafe.config.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

import ru.dordania.dbtool.AbstractBaseController;
import ru.dordania.prototool.gateway.impl.LoggerCustomEventWithFileExternalSync;

public class AuthorizeWithPasswordAction extends Action<AuthorizeWithPassword> {

    @Inject
    private static Config config;

    @Inject
    private static LoggerCustomEventWithFileExternalSync loggerService;

    private static final String PARAM_SIGNATURE = "signature";

    private static final String PARAM_TIMESTAMP = "timestamp";

    @Override
    public CompletionStage<Result> call(Http.Context ctx) {
        Map<String, String> paramsMap = getParamsMap(ctx);

        // Either failed check returns 400 without running the controller; the signature is checked
        // first, so a bad signature with an old timestamp reports "Wrong signature".
        if (!isValidSignature(paramsMap)) {
            return CompletableFuture.completedFuture(badRequest("Wrong signature"));
        }

        if (!isValidTimestamp(paramsMap)) {
            return CompletableFuture.completedFuture(badRequest("Expired timestamp"));
        }

        CompletionStage<Result> result = delegate.call(ctx);

        // The callback's own stage is discarded and the original stage is returned, so logging
        // neither delays nor alters the response. paramsMap is built fresh for each request, so
        // removing keys here affects nothing else.
        result.whenCompleteAsync((completedResult, throwable) -> {
            if (throwable == null) {
                if (configuration.log()) {
                    String accountId = paramsMap.remove("accountId");
                    String profileId = paramsMap.remove("profileId");
                    paramsMap.remove(PARAM_SIGNATURE);
                    // Missing or empty account and profile ids are logged as 0; the signature is
                    // stripped, but the timestamp and all other parameters stay in the event.
                    loggerService.addCustomEvent(Strings.isNullOrEmpty(accountId) ? 0L : Long.parseLong(accountId), Strings.isNullOrEmpty(profileId) ? 0L : Long.parseLong(profileId), "Admin#" + configuration.name(), paramsMap);
                }
            }
        });
        return result;
    }

    private static Map<String, String> getParamsMap(Http.Context ctx) {
        Map<String, String[]> paramsIntermediate = AbstractBaseController.getRequestParameters(ctx.request());

        Map<String, String> result = Maps.newHashMap();
        for (Map.Entry<String, String[]> entry : paramsIntermediate.entrySet()) {
            String[] param = entry.getValue();
            // Only the first value of each parameter is used; a key with no values maps to "".
            String value = (param == null || param.length == 0) ? "" : param[0];
            result.put(entry.getKey(), value);
        }

        return result;
    }

    private static boolean isValidSignature(Map<String, String> paramsMap) {
        String signatureFromRequest = paramsMap.get(PARAM_SIGNATURE);
        if (Strings.isNullOrEmpty(signatureFromRequest)) {
            return false;
        }

        // Example: parameters b=2, a=1, signature=s give the string "a=1b=2" followed by the
        // secret. The timestamp takes part like any other key, so it is covered by the signature.
        List<String> sortedKeys = new ArrayList<>(paramsMap.keySet());
        sortedKeys.remove(PARAM_SIGNATURE);
        Collections.sort(sortedKeys);

        StringBuilder keyValueString = new StringBuilder(128);
        for (String key : sortedKeys) {
            String value = paramsMap.get(key);
            keyValueString.append(key).append('=').append(value);
        }

        keyValueString.append(config.getString("configuration.secret"));

        String expectedSign = MD5.Do(keyValueString.toString());

        // The comparison is byte for byte on the UTF-8 forms, so the request's signature must
        // match MD5.Do's output exactly, letter case included.
        return MessageDigest.isEqual(expectedSign.getBytes(StandardCharsets.UTF_8),
                signatureFromRequest.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isValidTimestamp(Map<String, String> paramsMap) {
        String timestampStringFromRequest = paramsMap.get(PARAM_TIMESTAMP);
        if (Strings.isNullOrEmpty(timestampStringFromRequest)) {
            return false;
        }

        long timestampFromRequest;

        try {
            timestampFromRequest = Long.parseLong(timestampStringFromRequest);
        } catch (NumberFormatException ex) {
            return false;
        }

        long limitDeltaTimestampSec =  3600; // 1h
        long currentUnixTime = System.currentTimeMillis() / 1000L;

        // Accepts Unix seconds within one hour either side of server time: with now = 1000000,
        // 996400 passes and 996399 fails; non-numeric values were already rejected above.
        return Math.abs(timestampFromRequest - currentUnixTime) <= limitDeltaTimestampSec;
    }
}
