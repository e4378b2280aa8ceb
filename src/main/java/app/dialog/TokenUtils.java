/*
 * Helpers for OAuth sign-in: a fixed redirect Uri, reading the email claim from an ID token, and
 * making sure a scope string includes openid and offline_access.
 */
package app.dialog;

import android.net.Uri;

import com.auth0.android.jwt.JWT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TokenUtils {

    public static Uri oauthUri = Uri.parse("wilma://oauth");

    /**
     * Returns null both when the token cannot be parsed and when it has no email claim.
     */
    public static String getEmailFromIdToken(String idToken) {
        try {
            JWT decodedJWT = new JWT(idToken);
            if (decodedJWT.getClaim("email").asString() != null) {
                return decodedJWT.getClaim("email").asString();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits on single spaces and adds whichever required scopes are missing, openid at the front
     * and offline_access at the end. For example, "profile" becomes "openid profile
     * offline_access". Existing entries keep their order and no scope is added twice.
     */
    public static String withRequiredScopes(String scope) {

        List<String> scopeEntries =
                new ArrayList<>(Arrays.asList(scope.split(" ")));

        if (!scopeEntries.contains("openid")) {
            scopeEntries.add(0, "openid");
        }
        if (!scopeEntries.contains("offline_access")) {
            scopeEntries.add("offline_access");
        }

        return org.apache.commons.lang3.StringUtils.join(scopeEntries, " ");
    }
}
