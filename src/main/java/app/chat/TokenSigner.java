/*
 * Signs a device and module for one hour. The time is reduced to a UTC yyyyMMddHH stamp, joined
 * with devId, moduleID and key by colons, and hashed with SHA-1 into 40 lowercase hex characters.
 */
package app.chat;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TokenSigner {

    private static String sha1(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 gives one byte per character; characters above 255 become '?'.
        byte[] textBytes = s.getBytes("ISO-8859-1");
        digest.update(textBytes, 0, textBytes.length);
        byte[] sha1hash = digest.digest();
        return toHex(sha1hash);
    }

    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder();
        for (byte b : buf) {
            // The unsigned shift and mask give 0-15 even for negative bytes. The loop writes the
            // high nibble and then the low one, so 0xAF becomes "af".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;

            do {
                result.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return result.toString();
    }

    public String createSignature(Date time, String devId, String moduleID, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Times within the same UTC hour, such as 14:00 and 14:59, share one stamp and one
        // signature.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(time);
        String signID = devId + ":" + moduleID + ":" + date + ":" + key;
        return sha1(signID);
    }
}
