package stubs.server;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend's check of a signed request, the same computation as app.sync.ApiSigner:
 * H = sha256 of the JSON (Gson, \\uXXXX escapes undone) of the form fields before "apikey", and
 * <pre>
 *   signRequest:        sha1(H:payload:extra:H:deviceId:yyyyMMddHH(UTC):H:secret)
 *   signRequestEncoded: sha1(H:base64(payload):deviceId:H:yyyyMMddHH(UTC):H:secret)
 * </pre>
 * where the client passes payload = the role's form key, deviceId = wilmasession, extra =
 * wilmaserver and secret = the one-time token from GET /token (the child-password post uses the
 * encoded form with payload = childpwd, deviceId = childusername). The hour may be the current,
 * previous or next one (clock skew); a token is good for one request and ten minutes.
 */
final class Signatures {
    static final long TOKEN_MILLIS = 10 * 60 * 1000L;

    private Signatures() { }

    /** Checks q's apikey against each form key of its wilmasession's session; sets q.session, user and actAs (the signing role). */
    static void verify(SchoolServiceStandIn s, SchoolServiceStandIn.Req q) {
        String session = q.need("wilmasession"), server = q.need("wilmaserver"), h = fieldsHash(q);
        s.requireSession(q, sessionId(session));
        for (String formKey : q.session.formKeys.keySet()) {
            if (consume(s, q.need("apikey"), (hour, token) -> String.join(":", h, formKey, server, h, session, hour, h, token))) {
                q.actAs = s.users.get(q.session.formKeys.get(formKey)); // the role whose form key signed it
                return;
            }
        }
        throw new SchoolServiceStandIn.Fail(403, "api-signature", "The request's apikey does not match its fields, session, form key, time and token");
    }

    /** Checks an encoded signature (signRequestEncoded) over payload and deviceId; no school session involved. */
    static void verifyEncoded(SchoolServiceStandIn s, SchoolServiceStandIn.Req q, String payload, String deviceId) {
        String h = fieldsHash(q);
        String b64 = Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(payload.getBytes(StandardCharsets.UTF_8)).trim();
        boolean ok = consume(s, q.need("apikey"), (hour, token) -> String.join(":", h, b64, deviceId, h, hour, h, token));
        SchoolServiceStandIn.refuse(!ok, 403, "api-signature", "The request's apikey does not match");
    }

    /** The session id in a wilmasession value: the session cookie's value, or the value itself. */
    static String sessionId(String wilmasession) {
        Matcher m = Pattern.compile(SchoolServiceStandIn.SESSION_COOKIE + "=([^;\\s]+)").matcher(wilmasession);
        return m.find() ? m.group(1) : wilmasession.trim();
    }

    /** True (and the token used up) when sha1(text(hour, token)) is apikey for a live token and this, the last or the next hour. */
    private static boolean consume(SchoolServiceStandIn s, String apikey, BiFunction<String, String, String> text) {
        long now = System.currentTimeMillis();
        s.tokens.values().removeIf(issued -> now - issued > TOKEN_MILLIS);
        for (String token : s.tokens.keySet()) {
            for (long skew : new long[]{0, -3600_000L, 3600_000L}) {
                if (SchoolServiceStandIn.hash("SHA-1", text.apply(SchoolServiceStandIn.utcHour(now + skew), token)).equals(apikey)) {
                    s.tokens.remove(token);
                    return true;
                }
            }
        }
        return false;
    }

    /** sha256 of the JSON of the fields before apikey, as ApiSigner builds it. */
    static String fieldsHash(SchoolServiceStandIn.Req q) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String[] f : q.form) {
            if (f[0].equals("apikey")) break;
            fields.put(f[0], f[1]);
        }
        Matcher m = Pattern.compile("\\\\u(\\p{XDigit}{4})").matcher(new Gson().toJson(fields));
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        m.appendTail(out);
        return SchoolServiceStandIn.hash("SHA-256", out.toString().trim());
    }
}
