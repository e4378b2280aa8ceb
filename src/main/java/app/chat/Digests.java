/*
 * Encodes text as ISO-8859-1 bytes, takes their SHA-1 digest, and renders the 20 digest bytes as
 * 40 hex digits. The three public methods differ only in how they name the charset and which
 * exceptions they declare.
 */
package app.chat;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hex digests used as ids: homework and meal ids, rating keys, salted password hashes. The
 * text is hashed as ISO-8859-1 bytes, like TokenSigner, and the result is 40 lowercase hex digits.
 * All its methods give the same value for the same text, so a meal id sent to the server matches the
 * key its ratings come back under.
 */
public class Digests {

    /**
     * A character outside ISO-8859-1 is encoded as '?', so two texts that differ only in such
     * characters hash alike.
     */
    public static String hash(String text) throws NoSuchAlgorithmException {
        return sha1Hex(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Same value as hash; the key rating maps are keyed by.
     */
    public static String hashKey(String text) throws NoSuchAlgorithmException {
        return hash(text);
    }

    /**
     * Same value as hash, with the charset looked up by name as TokenSigner does, for callers
     * that report an encoding failure on its own.
     */
    public static String digest(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return sha1Hex(text.getBytes("ISO-8859-1"));
    }

    private static String sha1Hex(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(bytes);
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // High nibble first, each one turned into a digit by forDigit in base 16, which gives
            // lowercase. For example, byte 0x0A becomes "0a" with its leading zero kept.
            hex.append(Character.forDigit((b >>> 4) & 0x0F, 16));
            hex.append(Character.forDigit(b & 0x0F, 16));
        }
        return hex.toString();
    }
}
