/*
 * Builds request signatures as hex digests. Both sign methods copy the form fields, in order, into
 * a map and serialise it to JSON with Gson. Any backslash-u escapes are turned back into
 * characters, and the SHA-256 hex of the trimmed JSON is taken. That hash appears three times in a
 * colon-joined string with the payload, device id, an hour-precision UTC timestamp and the secret,
 * and the SHA-1 hex of that string is the signature.
 */
package app.sync;

import android.util.Base64;

import com.google.gson.Gson;

import okhttp3.FormBody;

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiSigner {

    private static String sha1(String plaintext) throws NoSuchAlgorithmException {
        MessageDigest md=MessageDigest.getInstance("SHA-1");
        // Text is hashed as ISO-8859-1 bytes, so characters above 255 are replaced by the
        // charset's substitute byte before hashing.
        byte[] bytes = plaintext.getBytes(StandardCharsets.ISO_8859_1);
        md.update(bytes, 0, bytes.length);
        byte[] digest=md.digest();
        return toHex(digest);

    }
    private static String sha256(String plaintext) throws NoSuchAlgorithmException {
        MessageDigest md=MessageDigest.getInstance("SHA-256");
        byte[] bytes = plaintext.getBytes(StandardCharsets.ISO_8859_1);
        md.update(bytes, 0, bytes.length);
        byte[] digest=md.digest();
        return toHex(digest);
    }
    /**
     * Each byte becomes two lowercase hex digits, high nibble first: the loop runs once for the
     * high nibble and once for the low one. For 0xA3 the high nibble 10 becomes 10-10+97, giving
     * 'a', and the low nibble 3 becomes 3+48, giving '3', so the result is "a3".
     */
    private static String toHex(byte[] md5) {
        StringBuilder chars = new StringBuilder();
        for (byte b : md5) {
            // The unsigned shift and mask keep the nibble in 0..15 even though Java bytes are
            // signed; 0xA3 is -93 as a byte and still yields 10.
            int high=(b>>>4)&0x0f;
            int ihigh=0;
            while(true){
                if(high>=0 && high<=9) high+=48;
                else {
                    high-=10;
                    high+=97;
                }
                chars.append((char) high);
                int low=b&0x0f;
                if(ihigh<1){
                    high=low;
                    ihigh++;
                    continue;
                } else break;
            }
        }
        return chars.toString();
    }

    private static StringBuffer unescapeUnicode(String s) {
        // Matches a backslash, the letter u and exactly four hex digits, and replaces each match
        // with the single UTF-16 char that has that code.
        Matcher matcher = Pattern.compile("\\\\u(\\p{XDigit}{4})").matcher(s);
        StringBuffer buf = new StringBuffer(s.length());
        while (matcher.find()) {
            // quoteReplacement is needed because the decoded char may be a backslash or dollar
            // sign, which appendReplacement would treat as an escape or a group reference.
            matcher.appendReplacement(buf,Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(buf);
        return buf;
    }

    public String signRequest(Date date, String payload, String deviceId, String extra, String api_secret, FormBody headers){
        // LinkedHashMap keeps the form's field order, so the JSON and its hash depend on that
        // order. A repeated field name keeps its first position but its last value.
        LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();

        for (int i=0; i<headers.size(); i++){
            headerMap.put(headers.name(i), headers.value(i));
        }

        // Gson's default HTML-safe escaping writes characters such as <, >, =, & and ' as
        // backslash-u sequences. Unescaping restores them, so the hash covers the raw characters.
        String headerStr = unescapeUnicode(new Gson().toJson(headerMap, new TypeToken<LinkedHashMap>() {
        }.getType())).toString();
        try {
            String hashedJSON= sha256(headerStr.trim());
            // With the pattern yyyyMMddHH in UTC the timestamp changes once per hour; 14:01 and
            // 14:59 UTC on the same day give the same string.
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHH", Locale.US);
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTS = sdfDate.format(date);
            return sha1(hashedJSON + ":" + payload + ":" + extra + ":" + hashedJSON + ":" + deviceId + ":" + utcTS + ":" + hashedJSON + ":" + api_secret);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If a digest algorithm is unavailable, the stack trace is printed and an empty string is
        // returned in place of a signature.
        return "";
    }

    public String signRequestEncoded(Date date, String payload, String deviceId, String api_secret, FormBody headers){
        LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();

        for (int i=0; i<headers.size(); i++){
            headerMap.put(headers.name(i), unescapeUnicode(headers.value(i)).toString());
        }

        String headerStr = unescapeUnicode(new Gson().toJson(headerMap, new TypeToken<LinkedHashMap>() {
        }.getType())).toString();
        try {
            String hashedJSON= sha256(headerStr.trim());
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHH", Locale.US);
            sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTS = sdfDate.format(date);
            String payload_b64 = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            // The field order differs from signRequest: there is no extra field, the device id
            // precedes the second hash, and the timestamp follows it. trim drops the trailing
            // newline Base64.DEFAULT adds, but line breaks inside long output stay.
            return sha1(hashedJSON + ":" + payload_b64.trim() + ":" + deviceId + ":" + hashedJSON + ":" + utcTS + ":" + hashedJSON + ":" + api_secret);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    public interface TimeCallback{
        void onError(Exception e);
        void onTime(Date date);
    }
}
