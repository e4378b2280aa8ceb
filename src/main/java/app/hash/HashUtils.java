/*
 * Builds a salted hash: the normalized pass, a "___" separator and the digest of the salt are
 * digested together. If normalization throws URISyntaxException, the trace is printed and an empty
 * string returned.
 */
package app.hash;

import app.chat.Digests;
import app.wilma.WilmaClient2;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String saltedHash(String pass, String salt) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            return Digests.digest(WilmaClient2.normalizeDomain(pass) + "___" + Digests.digest(salt));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return "";
    }
}
