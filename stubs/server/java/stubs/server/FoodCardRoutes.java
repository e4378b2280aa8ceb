package stubs.server;

import com.google.gson.*;
import java.util.*;

import static stubs.server.SchoolServiceStandIn.*;

/**
 * The food-card payment service ("Ceepos", the app's api.AuthApi) at {@code <base>/ceepos/api/}
 * (the address the ceepos_url setting points at). Accounts are registered with e-mail and password
 * and can sign in once activated with the code "mailed" to them ({@link #activationCode}); a
 * sign-in gives a session whose id is the access_token of every later call. The schools are the
 * sellers a user picks as active seller and provider; the QR code of a provider is
 * "CEEPOS:&lt;card number&gt;:&lt;one-time part&gt;", the one-time part computed from the session and the
 * minute. Errors are {"error":{"statusCode","code","name","message"}}.
 */
public final class FoodCardRoutes {
    /** Each stand-in's accounts by e-mail. */
    private static final Map<SchoolServiceStandIn, Map<String, JsonObject>> ACCOUNTS = Collections.synchronizedMap(new WeakHashMap<>());
    private FoodCardRoutes() { }

    /** The activation code sent to email, or null when the account needs none. */
    public static String activationCode(SchoolServiceStandIn s, String email) {
        synchronized (s) {
            JsonObject a = accounts(s).get(email.toLowerCase(Locale.ROOT));
            return a == null ? null : str(a, "code");
        }
    }

    static Map<String, JsonObject> accounts(SchoolServiceStandIn s) {
        return ACCOUNTS.computeIfAbsent(s, k -> {
            Map<String, JsonObject> m = new LinkedHashMap<>();
            m.put("aino@school.example", account("aino@school.example", "Lunch-2026", "Aino", "Virtanen", "040 123 4567", null));
            return m;
        });
    }

    static JsonObject account(String email, String password, String first, String last, String phone, String code) {
        return obj("uuid", "u-" + Integer.toHexString(email.hashCode()), "email", email, "password", password, "firstName", first, "lastName", last,
                "phone", phone, "shopPassword", "", "emailVerified", code == null, "code", code, "activeSeller", "", "activeProvider", "",
                "card", String.valueOf(100000000L + Math.floorMod(email.hashCode(), 900000000L)));
    }

    static final String[][] SCHOOLS = {{"s-hill", "Hill school"}, {"s-north", "North school"}};

    static Reply error(int status, String code, String message) {
        return new Reply(status, obj("error", obj("statusCode", status, "code", code, "name", "Error", "message", message)));
    }

    static JsonObject user(JsonObject a) {
        JsonObject u = a.deepCopy();
        for (String k : new String[]{"password", "code", "card"}) u.remove(k);
        return u;
    }

    static void register(SchoolServiceStandIn s) {
        String api = "/ceepos/api/";
        Map<String, String[]> sessions = new HashMap<>(); // access token -> [email]
        s.school("POST", api + "users/login", Auth.PUBLIC, q -> {
            JsonObject a = accounts(s).get(String.valueOf(q.param("email")).toLowerCase(Locale.ROOT));
            if (a == null || !str(a, "password").equals(q.param("password"))) return error(401, "LOGIN_FAILED", "login failed");
            if (!a.get("emailVerified").getAsBoolean()) return error(401, "LOGIN_FAILED_EMAIL_NOT_VERIFIED", "login failed as the email has not been verified");
            String token = randomHex(24);
            sessions.put(token, new String[]{str(a, "email")});
            return ok("id", token, "ttl", 1209600, "userId", str(a, "uuid"), "created", now("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        });
        s.school("POST", api + "users", Auth.PUBLIC, q -> {
            String email = q.need("email").trim().toLowerCase(Locale.ROOT);
            if (accounts(s).containsKey(email)) return error(422, "EMAIL_EXISTS", "Email already exists");
            if (q.need("password").length() < 8) return error(422, "INVALID_PASSWORD", "The password is too short");
            String code = String.format("%06d", Math.floorMod((email + s.nextId++).hashCode(), 1000000));
            JsonObject a = account(email, q.param("password"), q.param("firstName"), q.param("lastName"), q.param("phone"), code);
            a.addProperty("shopPassword", String.valueOf(q.param("shopPassword")));
            accounts(s).put(email, a);
            return ok(user(a));
        });
        s.school("POST", api + "users/activate", Auth.PUBLIC, q -> {
            JsonObject a = accounts(s).get(q.need("email").trim().toLowerCase(Locale.ROOT));
            if (a == null || a.get("emailVerified").getAsBoolean() || !q.need("code").trim().equals(str(a, "code"))) return error(400, "INVALID_CODE", "The code is not valid");
            a.addProperty("emailVerified", true);
            a.add("code", JsonNull.INSTANCE);
            return ok(user(a));
        });
        s.school("GET", api + "users/{userId}", Auth.PUBLIC, q -> {
            JsonObject a = signedIn(s, sessions, q, q.param("userId"));
            return a == null ? error(401, "AUTHORIZATION_REQUIRED", "Authorization Required") : ok(user(a));
        });
        s.school("GET", api + "schools", Auth.PUBLIC, q -> {
            if (signedIn(s, sessions, q, null) == null) return error(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
            return ok(each(Arrays.asList(SCHOOLS), sc -> obj("uuid", sc[0], "name", sc[1], "logo", s.baseUrl() + "/ceepos/logo/" + sc[0])));
        });
        s.school("GET", "/ceepos/logo/{school}", Auth.PUBLIC, q -> Reply.bytes(SchoolRoutes.png(q.param("school")), "image/png"));
        s.school("PUT", api + "users/{userId}/activeSeller/{schoolId}", Auth.PUBLIC, q -> {
            JsonObject a = signedIn(s, sessions, q, q.param("userId"));
            if (a == null) return error(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
            if (school(q.param("schoolId")) == null) return error(404, "MODEL_NOT_FOUND", "Unknown school " + q.param("schoolId"));
            a.addProperty("activeSeller", q.param("schoolId"));
            return ok("activeSeller", q.param("schoolId"));
        });
        s.school("PUT", api + "customers/{uuid}/activeProvider/{providerId}", Auth.PUBLIC, q -> {
            JsonObject a = signedIn(s, sessions, q, q.param("uuid"));
            if (a == null) return error(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
            if (!q.param("providerId").equals(str(a, "activeSeller"))) return error(400, "PROVIDER_NOT_OF_SELLER", "The provider is not the active seller's");
            a.addProperty("activeProvider", q.param("providerId"));
            return ok(user(a));
        });
        s.school("GET", api + "users/{userId}/providers/{providerId}/qrcode", Auth.PUBLIC, q -> {
            JsonObject a = signedIn(s, sessions, q, q.param("userId"));
            if (a == null) return error(401, "AUTHORIZATION_REQUIRED", "Authorization Required");
            if (!q.param("providerId").equals(str(a, "activeProvider"))) return ok("qrcode", "");
            String oneTime = hash("SHA-256", q.param("access_token") + ":" + System.currentTimeMillis() / 60000).substring(0, 8);
            return ok("qrcode", "CEEPOS:" + str(a, "card") + ":" + oneTime);
        });
    }

    static String[] school(String uuid) {
        for (String[] sc : SCHOOLS) if (sc[0].equals(uuid)) return sc;
        return null;
    }

    /** The account of the request's access_token (when userId is given, only if it is that user's). */
    static JsonObject signedIn(SchoolServiceStandIn s, Map<String, String[]> sessions, Req q, String userId) {
        String[] session = sessions.get(String.valueOf(q.param("access_token")));
        JsonObject a = session == null ? null : accounts(s).get(session[0]);
        return a == null || userId != null && !userId.equals(str(a, "uuid")) ? null : a;
    }
}
