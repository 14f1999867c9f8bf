/*
 * Extends the base controller with admin request checks: a key must match the MD5 hex of the
 * caller name plus a secret read once from configuration, and required parameters are checked in
 * order.
 */
package ru.dordania.dbtool;

import com.typesafe.config.Config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AbstractBaseAdminController extends AbstractBaseController {
    private final String secret;

    public AbstractBaseAdminController(Config configuration) {
        secret = configuration.getString("configuration.secret");
    }

    // The "key" parameter must equal the MD5 hex digest of "who" followed by the configured secret
    protected boolean isValidateSecretKey() {
        try {
            String key = this.getRequiredParameter("key");
            String who = this.getRequiredParameter("who");
            MessageDigest md = MessageDigest.getInstance("MD5");
            BigInteger bigInt = new BigInteger(1, md.digest((who + this.secret).getBytes()));
            // %032x left-pads the unsigned digest to 32 hex digits, so digests with leading zero
            // bytes still match a full-length key.
            String md5Hex = String.format("%032x", bigInt);
            if (MessageDigest.isEqual(md5Hex.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8))) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static String isValidateParams(String... params) {
        int i = 0;
        try {
            for (i = 0; i < params.length; i++) {
                getRequiredParameter(params[i]);
            }

        } catch (Exception e) {
            // i still holds the index whose lookup threw; for params ("a", "b") with b failing
            // this returns "Missing parameter b".
            return "Missing parameter " + params[i];
        }
        // null means every lookup succeeded.
        return null;
    }
}
