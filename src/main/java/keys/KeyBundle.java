/*
 * Splits a JDK KeyPair into its public half, shared with the peer as text, and its private half,
 * kept on this device.
 */
package keys;

import android.util.Base64;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An RSA key pair of one side of the device-to-device key exchange.
 */
public class KeyBundle {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public KeyBundle(KeyPair keyPair) {
        this.publicKey = keyPair.getPublic();
        this.privateKey = keyPair.getPrivate();
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * The public key as Base64 X.509 text, the form KeyParser.parsePublicKey reads back.
     */
    public String getEncodedKey() {
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes; Base64.DEFAULT wraps lines and
        // adds a trailing newline, which the decoder's DEFAULT mode skips.
        return Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
    }
}
