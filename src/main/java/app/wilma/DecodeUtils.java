/*
 * A static helper that cannot be instantiated. decode reverses Base64 over UTF-8, so "YWJj" gives
 * "abc".
 */
package app.wilma;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Undoes the reversible text form (Base64 of the UTF-8 text) of values that leave the app's
 * current storage: the child password in a child account's QR code (WilmaClient2.encodePassword
 * writes it) and the user data of accounts stored before the current format (read by
 * AccountRepository.getDecodedValue while AccountMigrator converts them).
 */
public final class DecodeUtils {

    private DecodeUtils() {
    }

    /** Throws IllegalArgumentException when value is not in that form. */
    public static String decode(String value) {
        // Bytes that are not valid UTF-8 become replacement characters rather than causing an
        // exception.
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
