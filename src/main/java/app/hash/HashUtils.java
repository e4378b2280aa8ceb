package app.hash;

import app.chat.Digests;
import app.wilma.WilmaClient2;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public static String saltedHash(String pass, String salt) throws NoSuchAlgorithmException {
        try {
            return Digests.hash(WilmaClient2.normalizeDomain(pass) + "___" + Digests.hash(salt));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Reached only when encodeValue throws URISyntaxException; the caller then receives an
        // empty string.
        return "";
    }
}
