/*
 * Turns Base64 X.509 text received from the peer back into a usable PublicKey object.
 */
package keyutil;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Reads the public keys the peer device sends during the key exchange.
 */
public class KeyParser {

    /**
     * Reads an RSA public key from Base64 X.509 text, as KeyBundle.getEncodedKey writes it.
     * Malformed Base64 throws IllegalArgumentException.
     */
    public static PublicKey parsePublicKey(String encodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
        // The algorithm must match the sender's RSA keys. Bytes that are not an RSA X.509 key
        // throw InvalidKeySpecException, and NoSuchAlgorithmException is thrown only if the
        // platform lacks RSA.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
    }
}
