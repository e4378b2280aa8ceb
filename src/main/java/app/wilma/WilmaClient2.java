/*
 * Sends the app's HTTP calls to the school server, the app's backend and push backend, and outside
 * menu, geocoder and weather services over one shared OkHttp client, and hands every result to a
 * listener on the main thread. Plain calls go through schoolRequest or jsonRequest into
 * enqueueJson, which reads the body on an OkHttp thread, wraps arrays as {"items":[...]} and
 * splits replies into results and error maps. Signed backend calls chain sendToken, NtpTimeTask
 * and an ApiSigner signature before posting. Shared state is the singleton, the preference
 * overrides of service addresses, the installation key of encrypt and decrypt, and deleteSessions.
 */
package app.wilma;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.ParseException;

import app.chat.WilmaJsonMapper;
import json.JsonObjectWrapper;
import okhttp3.FormBody;
import okhttp3.Request;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import absence.AbsenceRecord;
import alrara.task.Assignment;
import app.foodmenu.FoodMenuResponse;
import app.foodmenu.MenuResponse;
import app.geocode.GeoPlace;
import app.homework3.Homework;
import app.menu.model.GisData;
import app.menu.model.Menu2;
import app.menu3.MenuPeriod;
import app.menu3.RestaurantMenus;
import app.model.Customer;
import app.model.Kitchen;
import app.model.menu.LunchMenuWeek;
import app.model.menu.Recipe;
import app.model.menu.RestaurantHolder;
import app.model2.ChildAccount;
import app.model2.ChoiceItem;
import app.model2.Course;
import app.model2.DateRange;
import app.model2.Exam;
import app.model2.FileInfo;
import app.model2.FormRole;
import app.model2.GuardianDetails;
import app.model2.LessonEvent;
import app.model2.LoginResponse;
import app.model2.MealRating;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.Post;
import app.model2.PublicKeyInfo;
import app.model2.Room;
import app.model2.RoomSchedule2;
import app.model2.Schedule;
import app.model2.SchoolClass;
import app.model2.SchoolSchedule;
import app.model2.ServerInfo;
import app.model2.TeacherRecipient;
import app.model3.Pair;
import app.model5.Info;
import app.schedule2.DashboardData;
import app.schedule2.FoodTable;
import app.schedule2.ProviderList;
import app.schedule2.Report;
import app.student.Student;
import actions.NewsAction;
import app.teacher.TeacherResponse;
import coursetray.CourseTray;
import forecast.Forecast;
import loading.HomeNotice;
import loading.LoadingState;
import oidc.OidcProvider;
import prefs.PreferenceStore;
import school.School;
import traydetail.TrayDetail;

/**
 * The client of the school's Wilma server and of the app's own backend (WBP, and WNS for push).
 * One instance per process, over the application context. The request steps and callbacks of
 * its calls are the classes beside it in app.wilma; they read its helpers and build their
 * services with {@code client.new ServiceFactory()}.
 *
 * Errors reach the listeners as a key to value map and a code: 700 for an exception in the app
 * (keys "Exception", "IOException", "JSONException", "JSON Parse Error"), else the HTTP status
 * with the fields of the server's JSON error (its "error" object under "error_json").
 */
public class WilmaClient2 {

    /** The session name the MFA form posts with its code. */
    public static final String codeType = "MFASession";

    /** Backend address used until developer tools set another (PreferenceStore wbpUrlKey). */
    static final String DEFAULT_WBP_URL = "https://wbp.example/";
    /** Push backend address used until developer tools set another (PreferenceStore wnsUrlKey). */
    static final String DEFAULT_WNS_URL = "https://wns.example/";
    /** The food-card payment service (Ceepos) the api.AuthApi calls go to. */
    static final String CEEPOS_URL = "https://ceepos.example/api/";

    /** The food-card service; api, client and signedRequest are the same Retrofit (replies on the main thread, as Retrofit does on Android). */
    public static final Retrofit api = new Retrofit.Builder()
            .baseUrl(CEEPOS_URL)
            .client(ceeposClient())
            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    public static final Retrofit client = api;
    public static final Retrofit signedRequest = api;

    /**
     * Name of a preferences file that holds only the installation key under "k". It is separate
     * from the app preferences, so clearing those leaves the key, and the values sealed with it,
     * readable.
     */
    private static final String KEY_PREF = "wc2_store_key";
    /**
     * Set once by getInstance under the class lock. ceeposClient's interceptor and aivomenuUrl
     * read it without the lock and fall back to their defaults while it is still null.
     */
    private static WilmaClient2 instance;

    /**
     * The application context chosen in getInstance, kept for the whole process; content,
     * preferences and the account repository are all reached through it.
     */
    final Context context;
    /**
     * The one OkHttp client of this instance's calls. cancelRequests cancels on its dispatcher,
     * and newEndpoint and uploadFiles derive builders from it, whose clients share its connection
     * pool.
     */
    private final OkHttpClient http;
    /**
     * Opened under the same file name that Android's default shared preferences use (package name
     * plus "_preferences"), so this handle sees the same values.
     */
    private final SharedPreferences preferences;
    /**
     * Source of the address overrides read by getBaseUrl, getPushUrl and serviceUrl on every call.
     */
    private final PreferenceStore store;
    /**
     * OkHttp runs its callbacks on its own threads; the callbacks here post listener calls through
     * this handler instead of calling listeners directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Private so that only getInstance makes one; the preferences and the store are opened once,
     * here.
     */
    private WilmaClient2(Context context) {
        this.context = context;
        this.http = plainClient();
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        this.store = new PreferenceStore(context);
    }

    /**
     * Synchronized so that two threads calling at once get the same object. Only the first
     * caller's context counts; later contexts are ignored.
     */
    public static synchronized WilmaClient2 getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            // The given context is kept only when getApplicationContext returns null; otherwise an
            // Activity passed in is never held by the singleton.
            instance = new WilmaClient2(app != null ? app : context);
        }
        return instance;
    }

    /** Food-card service address used until a preference (ceeposUrlKey) sets another. */
    public static final String ceeposUrlKey = "ceepos_url";

    /** plainClient for the food-card service: its requests go to the ceeposUrlKey setting's address when one is set. */
    static OkHttpClient ceeposClient() {
        // The interceptor reads the address on each request, so a changed ceeposUrlKey preference
        // takes effect without rebuilding the static api. Example: with the preference set to P,
        // base is P plus "/", and a request to CEEPOS_URL + "cards" is sent to P + "/cards".
        return plainClient().newBuilder().addInterceptor(chain -> {
            Request request = chain.request();
            // Read once per request; before getInstance has run there is no preference to consult,
            // so the default address stays.
            WilmaClient2 client = instance;
            String base = client == null ? CEEPOS_URL : withSlash(client.serviceUrl(ceeposUrlKey, CEEPOS_URL));
            String url = request.url().toString();
            // Requests are rewritten only when the setting differs from the default and the
            // request lies under CEEPOS_URL; a full URL elsewhere passes unchanged.
            if (!base.equals(CEEPOS_URL) && url.startsWith(CEEPOS_URL)) {
                request = request.newBuilder().url(base + url.substring(CEEPOS_URL.length())).build();
            }
            return chain.proceed(request);
        }).build();
    }

    /** A plain OkHttp client: no cookie jar (the session cookie travels in the form or header). */
    static OkHttpClient plainClient() {
        // Each call builds a new client with its own pool and dispatcher. The read and write
        // timeouts in OkHttp limit each single read or write, not the whole call.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    // ---------------------------------------------------------------- static helpers

    /**
     * The server's identity as the app and the backend write it in key ids and rating owners:
     * host (with a port other than the default) and path, lower case, without scheme and
     * trailing slash.
     */
    public static String encodeServerUrl(String url) throws URISyntaxException {
        // Example: " HOST:8443/Dir// " is trimmed and given https, giving host "host", port 8443
        // and path "/dir", so the result is "host:8443/dir". A port appears only when the address
        // spells one out.
        String value = url.trim();
        // Without a scheme the text would parse as a relative URI with no host, so https is put in
        // front.
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        URI uri = new URI(value);
        // URI also gives no host for names it can't read as a server name, for example one with an
        // underscore; those are refused too.
        if (uri.getHost() == null) {
            throw new URISyntaxException(url, "no host");
        }
        StringBuilder out = new StringBuilder(uri.getHost().toLowerCase(Locale.ROOT));
        if (uri.getPort() != -1) {
            out.append(':').append(uri.getPort());
        }
        String path = uri.getPath();
        // getPath is empty rather than null for a bare host, so nothing is added then. Every
        // trailing slash is removed, so "/a//" becomes "/a".
        if (path != null) {
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            out.append(path.toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /** The host of a URL, lower case; an address without a scheme is read as https. */
    public static String extractHost(String url) throws URISyntaxException {
        // Same scheme rule as encodeServerUrl but keeps only the host, so "HOST:8443/x" gives
        // "host"; a missing host throws URISyntaxException.
        String value = url.trim();
        URI uri = new URI(value.contains("://") ? value : "https://" + value);
        if (uri.getHost() == null) {
            throw new URISyntaxException(url, "no host");
        }
        return uri.getHost().toLowerCase(Locale.ROOT);
    }

    /**
     * Percent-encodes a value as one URI path segment (spaces, ':' and other specials become
     * %XX), so it can stand in an account name after the separator. An encoded value comes back
     * as it is: callers pass both a server address and an account's user, which holds it encoded.
     */
    public static String normalizeDomain(String value) throws URISyntaxException {
        // Decoding first makes the call give the same result twice: "a b:c" becomes "a%20b:c"
        // through the URI constructor, then "a%20b%3Ac" below, and passing that result in again
        // decodes it to "a b:c" and ends the same. substring(1) removes the "/" put in front of
        // the path.
        String encoded = new URI(null, null, "/" + android.net.Uri.decode(value), null).getRawPath().substring(1);
        // '/' and ':' are legal in a URI path, so the constructor leaves them; they are replaced
        // here so the value stays a single segment. Example: "a/b" becomes "a%2Fb".
        return encoded.replace("/", "%2F").replace(":", "%3A");
    }

    /** An https address with a host. */
    public static boolean isValidUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    /** A plain http address (the server sheet asks for https then). */
    public static boolean isHttpUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            // Only the scheme is checked, so an address without a host but with scheme http still
            // gives true.
            return "http".equalsIgnoreCase(uri.getScheme());
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    static String withSlash(String url) {
        // Retrofit refuses a base URL that doesn't end in "/", while getBaseUrl and serviceUrl
        // strip it, so the builders put it back through this.
        return url.endsWith("/") ? url : url + "/";
    }

    // ---------------------------------------------------------------- instance helpers

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** The application context the client was made with. */
    public Context getContext() {
        return context;
    }

    /** The backend (WBP) address: the developer-tools setting, else the default. */
    public String getBaseUrl() {
        // Read on every call, so a developer-tools change applies to the next request; a value of
        // spaces only counts as unset. Example: " P/ " gives "P". Callers append "/" and a path,
        // which is why trailing slashes are stripped.
        String url = store.getPreferences().getString(PreferenceStore.PreferenceKeys.wbpUrlKey, "");
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_WBP_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The push backend (WNS) address: the developer-tools setting, else the default. */
    public String getPushUrl() {
        // Same rules as getBaseUrl, for wnsUrlKey; postToBackend and the push steps build their
        // addresses on it.
        String url = store.getPreferences().getString(PreferenceStore.PreferenceKeys.wnsUrlKey, "");
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_WNS_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** A Retrofit over the plain client and Gson, for baseUrl; its callbacks run on the main thread, as on Android. */
    public Retrofit getRetrofit(String baseUrl) {
        // A new Retrofit on each call over the shared client; nothing is cached, so a changed base
        // address is used at once.
        return new Retrofit.Builder()
                .baseUrl(withSlash(baseUrl))
                .client(http)
                .callbackExecutor(main::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** A Retrofit for the backend; the food services call full URLs (@Url) through it. */
    public Retrofit getRetrofit() {
        return getRetrofit(getBaseUrl());
    }

    /** Cancels every request of this client still queued or running. */
    public void cancelRequests() {
        // OkHttp fails a cancelled call with an IOException, so the callbacks here report it as a
        // 700 error. Clients from newEndpoint share this dispatcher and are cancelled too;
        // uploadFiles' clients have their own and are not reached.
        http.dispatcher().cancelAll();
    }

    /** The OkHttp client the requests share (for the steps' endpoint builders). */
    OkHttpClient.Builder newEndpoint() {
        // A fresh builder each time. Changes a step makes to it don't reach http, but a client
        // built from it keeps http's pool and dispatcher.
        return http.newBuilder();
    }

    /** True when text is a JSON object or array. */
    public boolean isJson(String text) {
        // nextValue reads only the first value, so text with more after a complete object still
        // counts. Example: " [1] " gives true, "42" and "\"x\"" give false (not an object or
        // array), and "" throws inside the try and gives false.
        if (text == null) {
            return false;
        }
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The body to read: the success body, else the error body (closeable either way). */
    public ResponseBody readBody(Response<?> response) {
        // Retrofit gives a successful reply a body and a failed one an errorBody. A successful
        // reply whose body was converted to another type has a null errorBody, so it ends with the
        // empty body below.
        Object body = response.body();
        if (response.isSuccessful() && body instanceof ResponseBody) {
            return (ResponseBody) body;
        }
        ResponseBody error = response.errorBody();
        if (error != null) {
            return error;
        }
        // An empty body with no media type: string() gives "", which isJson rejects, so callers
        // report a JSON parse error rather than crash.
        return ResponseBody.create(null, "");
    }

    /**
     * Copies a server's JSON error into errors: the "error" object goes in whole under
     * "error_json" (with its id, message and description also as keys), every other field as
     * its text.
     */
    public void fillErrors(JSONObject json, HashMap<String, String> errors) {
        // Example: {"error":{"id":"x","message":"m"},"code":5} gives error_json with the error
        // object's text, id "x", message "m" and code "5". Nested objects and arrays outside
        // "error" are stored as their JSON text.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // opt gives JSONObject.NULL for a JSON null; both that and a missing value are skipped
            // rather than stored as the text "null".
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if ("error".equals(key) && value instanceof JSONObject) {
                JSONObject error = (JSONObject) value;
                errors.put("error_json", error.toString());
                Iterator<String> fields = error.keys();
                while (fields.hasNext()) {
                    String field = fields.next();
                    // A field of the error object never replaces a key already present, while a
                    // top-level field always writes, so a top-level field wins over an error field
                    // of the same name whichever is read first.
                    if (!errors.containsKey(field)) {
                        errors.put(field, String.valueOf(error.opt(field)));
                    }
                }
            } else {
                errors.put(key, String.valueOf(value));
            }
        }
    }

    /** The reversible text form of a value in a QR code: Base64 of its UTF-8 bytes (DecodeUtils undoes it). */
    public String encodePassword(String value) {
        // Example: "ab" becomes "YWI="; NO_WRAP keeps the text on one line so it fits in a QR code
        // payload as is.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reads a value stored in the format before the current one (the Base64 text form) back
     * to plain text; null stays null, and a value not in that form is returned as it is.
     */
    public String convert(String value) {
        // A null value is passed through without calling DecodeUtils; any other value goes to
        // DecodeUtils.decode, and only an IllegalArgumentException from it makes the value come
        // back unchanged.
        if (value == null) {
            return null;
        }
        try {
            return DecodeUtils.decode(value);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Encrypts a value for the account store: AES-GCM with this installation's key, written as
     * Base64 of IV and cipher text. null stays null.
     */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // A new random 12-byte IV on every call, because GCM must never reuse an IV under one
            // key; the same text therefore seals to a different string each time. Layout example:
            // "abc" gives 12 IV bytes, 3 cipher bytes and a 16-byte tag, 31 bytes, which is 44
            // Base64 characters.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, storeKey(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The checked GeneralSecurityException is wrapped unchecked, so a failed encryption
            // reaches the caller as an exception instead of a stored null.
            throw new IllegalStateException(e);
        }
    }

    /** Undoes encrypt. null and "" come back as they are; a value that does not decrypt gives "". */
    public String decrypt(String sealed) {
        if (sealed == null || sealed.isEmpty()) {
            return sealed;
        }
        try {
            byte[] in = Base64.decode(sealed, Base64.NO_WRAP);
            // Anything shorter than the IV plus one byte returns "" before the cipher runs. A
            // value too short for the 16-byte tag, altered, or sealed under another key fails
            // GCM's tag check with AEADBadTagException, a GeneralSecurityException, and also gives
            // "".
            if (in.length < 13) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first 12 bytes and the rest is cipher text followed by the
            // tag, the layout encrypt writes.
            cipher.init(Cipher.DECRYPT_MODE, storeKey(), new GCMParameterSpec(128, in, 0, 12));
            byte[] plain = cipher.doFinal(in, 12, in.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /** This installation's key, made once and kept in the client's private preferences. */
    private synchronized SecretKeySpec storeKey() {
        // Made on first use: 32 random bytes, an AES-256 key, written with commit so it is on disk
        // before any value sealed with it is stored. synchronized keeps two threads of this
        // instance from each making a different key. If the file is cleared, a new key is made and
        // older values decrypt to "".
        SharedPreferences keys = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
        String stored = keys.getString("k", null);
        byte[] raw;
        if (stored == null) {
            raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            keys.edit().putString("k", Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(raw, "AES");
    }

    // ---------------------------------------------------------------- school server requests

    /** What a school-server request does with a JSON reply of a successful status (on a worker thread). */
    interface JsonReply {
        /** Returns what to run on the main thread. */
        Runnable handle(JsonObjectWrapper json, okhttp3.Response response) throws Exception;
    }

    /** Where the error map of a request goes (on the main thread). */
    interface ErrorSink {
        /**
         * Matches the listeners' onError methods, so callers pass listener::onError or another
         * method reference of that shape.
         */
        void onError(HashMap<String, String> errors, int code);
    }

    /** The address of path on the school server the user picked. */
    static String schoolUrl(String serverUrl, String path) {
        // Example: server "S//" and path "login" give "S/login"; a path that already starts with
        // "/" is not doubled. A null server throws NullPointerException, which the callers catch.
        String base = serverUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /** The session cookies a reply sets, as one Cookie header value ("name=value; name=value"). */
    static String cookiesOf(okhttp3.Response response) {
        // Keeps the name=value part before the first ';' of each Set-Cookie header. Example: "a=1;
        // Path=/" and "b=2; HttpOnly" give "a=1; b=2". No cookies gives "".
        StringBuilder out = new StringBuilder();
        for (String header : response.headers("Set-Cookie")) {
            String pair = header.split(";", 2)[0].trim();
            if (pair.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append("; ");
            }
            out.append(pair);
        }
        return out.toString();
    }

    /** The error map of an exception in the app, reported with code 700. */
    static HashMap<String, String> exceptionErrors(Exception e) {
        // The first matching type picks the key, IOException first; a null message becomes the
        // text "null". A cancelled or timed-out call ends here as "IOException".
        HashMap<String, String> errors = new HashMap<>();
        if (e instanceof IOException) {
            errors.put("IOException", String.valueOf(e.getMessage()));
        } else if (e instanceof JSONException) {
            errors.put("JSONException", String.valueOf(e.getMessage()));
        } else {
            errors.put("Exception", String.valueOf(e.getMessage()));
        }
        return errors;
    }

    /**
     * Sends a request to the school server with the session cookies (if any), reads the JSON
     * reply off the main thread and hands the result to the main thread: reply.handle for a
     * successful status, else the server's error fields with the HTTP status, or 700 when the
     * reply can't be read.
     */
    void schoolRequest(String serverUrl, String path, String cookies, FormBody form, final JsonReply reply, final ErrorSink errors) {
        final Request.Builder request;
        try {
            // url() throws IllegalArgumentException for a malformed or non-http(s) address, and
            // schoolUrl throws NullPointerException for a null server; both reach errors as 700 on
            // the main thread instead of being thrown to the caller.
            request = new Request.Builder().url(schoolUrl(serverUrl, path));
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverError(errors, exceptionErrors(e), 700);
            return;
        }
        if (cookies != null && !cookies.isEmpty()) {
            request.header("Cookie", cookies);
        }
        // No form means a GET; an empty FormBody still makes a POST, which openLoginSession sends.
        if (form != null) {
            request.post(form);
        }
        sendForJson(request.build(), reply, errors);
    }

    private void deliverError(final ErrorSink errors, final HashMap<String, String> map, final int code) {
        // Posted even when already on the main thread, so an error always arrives after the
        // calling method has returned, never during it.
        main.post(() -> errors.onError(map, code));
    }

    // ---------------------------------------------------------------- sign-in

    /**
     * Opens a login session for user on the school server. The reply's loginResult (the login
     * session) and passwordRenewNotAllowed go to listener.onLoginStatus; login takes them back.
     */
    public void requestLoginSession(final LoginListener listener, String user, String serverUrl) {
        // FormBody.add refuses null, so user has to be non-null here; the field is sent
        // url-encoded.
        FormBody form = new FormBody.Builder().add("Login", user).build();
        schoolRequest(serverUrl, "/login/session", null, form, (json, response) -> {
            // getString throws when loginResult is missing, which enqueueJson reports as a 700
            // JSONException error. passwordRenewNotAllowed defaults to the text "false".
            final String loginResult = json.getString("loginResult");
            final String renew = json.optString("passwordRenewNotAllowed", "false");
            final int code = response.code();
            return () -> listener.onLoginStatus(loginResult, renew, code);
        }, listener::onError);
    }

    /**
     * Signs in with user and password in the login session requestLoginSession opened. On "Ok"
     * the session cookies and the user go to onLoginSuccess; any other LoginResult (for example
     * "mfa-required" with MFASession and MFAFormKey) comes to onError as the reply's fields.
     */
    public void login(final LoginListener listener, String serverUrl, String user, String password, String loginResult, String passwordRenewNotAllowed) {
        // SESSIONID carries the loginResult from requestLoginSession; the two optional values are
        // sent as "" when null, because FormBody refuses null.
        FormBody form = new FormBody.Builder()
                .add("Login", user)
                .add("Password", password)
                .add("SESSIONID", loginResult == null ? "" : loginResult)
                .add("passwordRenewNotAllowed", passwordRenewNotAllowed == null ? "" : passwordRenewNotAllowed)
                .add("format", "json")
                .build();
        // sentCookies is null, so the session cookies come only from this reply's Set-Cookie
        // headers; a reply without them gives "".
        schoolRequest(serverUrl, "/login", null, form, (json, response) -> userReply(listener, json, response, null), listener::onError);
    }

    /** Finishes an MFA sign-in: reads the user with the merged MFA session cookies. */
    public void loginWithMfa(final LoginListener listener, String serverUrl, final String cookies) {
        // A GET carrying the MFA cookies; if the reply sets no new cookies, userReply hands the
        // sent ones back as the session.
        schoolRequest(serverUrl, "/index_json", cookies, null, (json, response) -> userReply(listener, json, response, cookies), listener::onError);
    }

    /** A user reply: "Ok" goes to onLoginSuccess with the session cookies, anything else to onError. */
    private Runnable userReply(final LoginListener listener, JsonObjectWrapper json, okhttp3.Response response, String sentCookies) throws ParseException {
        final int code = response.code();
        // optString gives "" for a missing LoginResult, so a reply without it is an error too; the
        // whole reply becomes the error map with its status, for example 200.
        if (!"Ok".equals(json.optString("LoginResult"))) {
            final HashMap<String, String> map = new HashMap<>();
            fillErrors(json, map);
            return () -> listener.onError(map, code);
        }
        String set = cookiesOf(response);
        // Example: a reply setting "a=1" gives "a=1" even when cookies were sent; a reply setting
        // none gives the sent cookies, or "" when none were sent.
        final String cookies = set.isEmpty() ? (sentCookies == null ? "" : sentCookies) : set;
        // Parsing runs on the OkHttp thread; only the listener call is posted to the main thread.
        final LoginResponse user = new WilmaJsonMapper().parseUser(json);
        return () -> listener.onLoginSuccess(cookies, user, code);
    }

    /** Reads the signed-in user again with the stored session; a dead session comes to onError. */
    public void refreshLogin(final ExcuseStatusListener listener, String serverUrl, String cookies) {
        // A plain GET with the stored cookies; an expired session is recognised by LoginResult not
        // being "Ok", and the reply's fields go to onError with its status.
        schoolRequest(serverUrl, "/index_json", cookies, null, (json, response) -> {
            final int code = response.code();
            if (!"Ok".equals(json.optString("LoginResult"))) {
                final HashMap<String, String> map = new HashMap<>();
                fillErrors(json, map);
                return () -> listener.onError(map, code);
            }
            final LoginResponse user = new WilmaJsonMapper().parseUser(json);
            return () -> listener.onLoaded(user, code);
        }, listener::onError);
    }

    /** The school's name as its server gives it. */
    public void fetchServerName(final ServerNameListener listener, String serverUrl) {
        // A missing School field gives "" rather than an error; no cookies are sent.
        schoolRequest(serverUrl, "/index_json", null, null, (json, response) -> {
            final String name = json.optString("School", "");
            final int code = response.code();
            return () -> listener.onServerName(name, code);
        }, listener::onError);
    }

    /** The OIDC providers the school server offers for sign-in (its oidc_providers list). */
    public void fetchOidcProviders(final OidcListener listener, ServerInfo server) {
        // A null server URL throws in schoolUrl and comes to onError with 700.
        schoolRequest(server.getUrl(), "/index_json", null, null, (json, response) -> {
            final List<OidcProvider> providers = new WilmaJsonMapper().parseOidcProviderList(json);
            final int code = response.code();
            return () -> listener.onOidcProviders(providers, code);
        }, listener::onError);
    }

    // ---------------------------------------------------------------- sign-in and accounts

    /** "" for null: FormBody refuses null values. */
    static String formText(String value) {
        // Example: null gives "", "x" stays "x"; used wherever a value may be null before it goes
        // into a FormBody.
        return value == null ? "" : value;
    }

    /**
     * Opens a login session on the school server without a user yet (the OIDC, password-change
     * and server-migration flows): POST /login/session with no fields; the reply's loginResult and
     * passwordRenewNotAllowed go to onLoginStatus, as in requestLoginSession.
     */
    private void openLoginSession(final LoginListener listener, String serverUrl) {
        // An empty FormBody, so the request is a POST with no fields rather than a GET.
        schoolRequest(serverUrl, "/login/session", null, new FormBody.Builder().build(), (json, response) -> {
            final String loginResult = json.getString("loginResult");
            final String renew = json.optString("passwordRenewNotAllowed", "false");
            final int code = response.code();
            return () -> listener.onLoginStatus(loginResult, renew, code);
        }, listener::onError);
    }

    /** The login session an OIDC sign-in renews its account in (AccountRepository.checkSession). */
    public void fetchLoginInfo(LoginListener listener, String serverUrl) {
        openLoginSession(listener, serverUrl);
    }

    /** The login session a new OIDC sign-in continues in (its loginResult goes to loginWithOidc). */
    public void requestOidcSession(LoginListener listener, String serverUrl) {
        openLoginSession(listener, serverUrl);
    }

    /** The login session the forced password change signs in with (loginWithPassword takes it). */
    public void fetchFormKey(LoginListener listener, String serverUrl) {
        openLoginSession(listener, serverUrl);
    }

    /** Checks that a server the account moves to answers, by opening a login session on its URL. */
    public void signInToServer(LoginListener listener, ServerInfo server) {
        // Only whether the server answers is tested: a session reply comes to onLoginStatus like
        // any other, a failure to onError.
        openLoginSession(listener, server.getUrl());
    }

    /** requestLoginSession for a stored account (AccountRepository.checkSession): user, then server. */
    public void loginWithSchool(LoginListener listener, String user, String serverUrl) {
        requestLoginSession(listener, user, serverUrl);
    }

    /** requestLoginSession for the child sign-in screen: user, then server. */
    public void startLogin(LoginListener listener, String user, String serverUrl) {
        requestLoginSession(listener, user, serverUrl);
    }

    /** login with stored or typed credentials in the session a requestLoginSession opened. */
    public void loginWithCredentials(LoginListener listener, String serverUrl, String user, String password, String loginResult, String passwordRenewNotAllowed) {
        login(listener, serverUrl, user, password, loginResult, passwordRenewNotAllowed);
    }

    /**
     * login for the forced password change: the renewal stays allowed (passwordRenewNotAllowed
     * false), so the server signs in a user whose password has to be changed.
     */
    public void loginWithPassword(LoginListener listener, String serverUrl, String user, String password, String loginResult) {
        login(listener, serverUrl, user, password, loginResult, "false");
    }

    /**
     * Signs in with an OIDC provider's tokens in a login session: POST /login/oidc with the
     * provider's name and client id, the access and ID tokens and the session; the reply is read
     * as login's (onLoginSuccess with the session cookies, anything else to onError).
     */
    public void loginWithOidc(final LoginListener listener, String serverUrl, OidcProvider provider, String accessToken, String loginResult, String idToken) {
        // A null provider sends empty provider and client_id fields instead of failing; the other
        // nulls become "" through formText.
        FormBody form = new FormBody.Builder()
                .add("provider", formText(provider == null ? null : provider.getName()))
                .add("client_id", formText(provider == null ? null : provider.getClientId()))
                .add("access_token", formText(accessToken))
                .add("id_token", formText(idToken))
                .add("SESSIONID", formText(loginResult))
                .add("format", "json")
                .build();
        schoolRequest(serverUrl, "/login/oidc", null, form, (json, response) -> userReply(listener, json, response, null), listener::onError);
    }

    /** refreshLogin under the name the password-change screen uses (onLoaded with the user). */
    public void loginWithCookies(ExcuseStatusListener listener, String serverUrl, String cookies) {
        refreshLogin(listener, serverUrl, cookies);
    }

    /** The signed-in user with its current form key (refreshLogin; the key-cleaning screen). */
    public void getFormKey(ExcuseStatusListener listener, String serverUrl, String cookies) {
        refreshLogin(listener, serverUrl, cookies);
    }

    /** The user of a session, with its form key, for the password change (onFormKeyReceived). */
    public void loginWithFormKey(final ChangePasswordListener listener, String serverUrl, String cookies) {
        // Same GET and "Ok" test as refreshLogin; only the success call differs, onFormKeyReceived
        // instead of onLoaded.
        schoolRequest(serverUrl, "/index_json", cookies, null, (json, response) -> {
            final int code = response.code();
            if (!"Ok".equals(json.optString("LoginResult"))) {
                final HashMap<String, String> map = new HashMap<>();
                fillErrors(json, map);
                return () -> listener.onError(map, code);
            }
            final LoginResponse user = new WilmaJsonMapper().parseUser(json);
            return () -> listener.onFormKeyReceived(user, code);
        }, listener::onError);
    }

    /**
     * Changes the signed-in user's password: POST /passwd with the old password, the new one
     * twice and the user's form key; the new password goes to onPasswordChanged.
     */
    public void changePassword(final ChangePasswordListener listener, String serverUrl, String cookies, String oldPassword, final String newPassword, String confirmPassword, FormRole user) {
        // The new password is captured for the listener because the reply's content is never read;
        // any JSON reply with a successful status and no "error" field counts as a change.
        FormBody form = new FormBody.Builder()
                .add("oldPassword", formText(oldPassword))
                .add("newPassword", formText(newPassword))
                .add("newPasswordAgain", formText(confirmPassword))
                .add("formkey", formText(user == null ? null : user.getFormKey()))
                .build();
        schoolRequest(serverUrl, "/passwd", cookies, form, (json, response) -> {
            final int code = response.code();
            return () -> listener.onPasswordChanged(newPassword, code);
        }, listener::onError);
    }

    /**
     * Changes a child account's password on the backend (ChildPwdChangeHandler: childusername,
     * childpwd, childnewpwd, signed over the current password); the new password and the user
     * come back to onLoginFlowRetry, which signs in with them.
     */
    public void changePassword(final LoginFlowListener listener, String username, String oldPassword, String newPassword) {
        // Adapts the child-password result: the new password and the user go into
        // onLoginFlowRetry's first two arguments, and errors pass through unchanged.
        ChildPwdListener result = new ChildPwdListener() {
            @Override
            public void onError(HashMap<String, String> errors, int code) {
                listener.onError(errors, code);
            }

            @Override
            public void onPasswordChanged(String password, String user, int code) {
                listener.onLoginFlowRetry(password, user, code);
            }
        };
        // The handler gets the fields, a fresh endpoint builder and the backend path; sendToken
        // first fetches the token it signs with.
        sendToken(new ChildPwdChangeHandler(this, result, oldPassword, username, newPassword, newEndpoint(), "children/password"));
    }

    /** Sends a request built by the caller; its JSON reply is handled as in schoolRequest. */
    private void sendForJson(Request request, final JsonReply reply, final ErrorSink errors) {
        // A new Call on the shared client, so cancelRequests also cancels it.
        enqueueJson(http.newCall(request), reply, errors);
    }

    /** Enqueues call; its JSON reply is handled as in schoolRequest. */
    private void enqueueJson(okhttp3.Call call, final JsonReply reply, final ErrorSink errors) {
        // The one reply reader of the JSON calls: every path ends in exactly one post to the main
        // thread, an error or the handler's Runnable, unless the handler returns null.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                // Transport failures, timeouts and cancellations all arrive here as IOException,
                // reported under "IOException" with 700.
                deliverError(errors, exceptionErrors(e), 700);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // try-with-resources closes the body on every path, which returns the connection
                // to the pool.
                try (ResponseBody body = response.body()) {
                    // A null body is read as "", which the JSON check below rejects.
                    String text = body != null ? body.string() : "";
                    // Example: an HTML page "<html>" with status 200 is reported as "JSON Parse
                    // Error" with 700, the page's text in the message.
                    if (!isJson(text)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("JSON Parse Error", "Can't parse json from Server Response!: " + text);
                        deliverError(errors, map, 700);
                        return;
                    }
                    // The test looks at the first non-space character. Example: "[1,2]" becomes
                    // {"items":[1,2]}, so every handler and fillErrors get an object.
                    if (!text.trim().startsWith("{")) {
                        text = "{\"items\":" + text + "}";
                    }
                    JsonObjectWrapper json = new JsonObjectWrapper(text);
                    // An "error" field marks a failed reply even with a 2xx status; the map then
                    // goes out with that status, for example 200.
                    if (!response.isSuccessful() || json.has("error")) {
                        HashMap<String, String> map = new HashMap<>();
                        fillErrors(json, map);
                        deliverError(errors, map, response.code());
                        return;
                    }
                    // handle runs on the OkHttp thread. A null result posts nothing, which lets a
                    // handler start another request instead, as fetchOidcEmail does.
                    Runnable result = reply.handle(json, response);
                    if (result != null) {
                        main.post(result);
                    }
                } catch (Exception e) {
                    // Any exception from parsing or from handle, checked or not, becomes a 700
                    // error, so a failing handler still ends in one error call.
                    deliverError(errors, exceptionErrors(e), 700);
                }
            }
        });
    }

    /**
     * Sends the MFA code: POST /login/mfa with the MFA session cookie and the form as JSON
     * ({formkey, payload:{otp, sessionName}}). A reply that sets cookies means the code was
     * accepted (the cookies go to onCodeEntered); a reply without cookies means it was refused
     * (onCodeEntered(null)).
     */
    public void verifyMfaCode(final MfaListener listener, String serverUrl, String cookies, app.form.FormData form) {
        final Request request;
        try {
            // Gson writes FormData's fields by name, so the JSON keys are that class's field
            // names.
            Request.Builder builder = new Request.Builder()
                    .url(schoolUrl(serverUrl, "/login/mfa"))
                    .post(RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), new com.google.gson.Gson().toJson(form)));
            if (cookies != null && !cookies.isEmpty()) {
                builder.header("Cookie", cookies);
            }
            request = builder.build();
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverError(listener::onError, exceptionErrors(e), 700);
            return;
        }
        sendForJson(request, (json, response) -> {
            // Acceptance is read from Set-Cookie alone: a 2xx JSON reply without cookies gives
            // onCodeEntered(null), while a failed status or an "error" field goes to onError.
            String set = cookiesOf(response);
            final String accepted = set.isEmpty() ? null : set;
            return () -> listener.onCodeEntered(accepted);
        }, listener::onError);
    }

    /**
     * The e-mail address of an OIDC user when the ID token has none: the issuer's discovery
     * document (.well-known/openid-configuration) names its userinfo_endpoint, which is asked
     * with the access token as Bearer; its "email" goes to onOidcEmail.
     */
    public void fetchOidcEmail(final OidcListener listener, String issuerUrl, final String accessToken) {
        final Request discovery;
        try {
            // schoolUrl strips the issuer's trailing slashes first, so "I/" and "I" both give I +
            // "/.well-known/openid-configuration".
            discovery = new Request.Builder().url(schoolUrl(issuerUrl, "/.well-known/openid-configuration")).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverError(listener::onError, exceptionErrors(e), 700);
            return;
        }
        sendForJson(discovery, (json, response) -> {
            // Built on the OkHttp thread: a missing userinfo_endpoint throws JSONException and a
            // bad address IllegalArgumentException, both reported as 700 by enqueueJson.
            Request userInfo = new Request.Builder()
                    .url(json.getString("userinfo_endpoint"))
                    .header("Authorization", "Bearer " + formText(accessToken))
                    .build();
            // Started from inside the first handler, so the two requests run one after the other.
            // A null access token is sent as "Bearer " with nothing after it.
            sendForJson(userInfo, (info, reply) -> {
                final String email = info.getString("email");
                final int code = reply.code();
                return () -> listener.onOidcEmail(email, code);
            }, listener::onError);
            // Nothing to post for the discovery step; the listener hears from the second request
            // only.
            return null;
        }, listener::onError);
    }

    /** Asks the school server to mail a password reset link: POST /password/reset (email, username). */
    public void resetPassword(final ResetCallback callback, String serverUrl, String email, String username) {
        FormBody form = new FormBody.Builder()
                .add("email", formText(email))
                .add("username", formText(username))
                .build();
        // Any JSON success counts; the reply's content is not read.
        schoolRequest(serverUrl, "/password/reset", null, form, (json, response) -> {
            final int code = response.code();
            return () -> callback.onSuccess(code);
        }, callback::onError);
    }

    /** The Wilma servers the app knows: GET getBaseUrl()/servers, a list of {name, url, formerUrl}. */
    public void fetchServers(final ServerListCallback callback) {
        // The backend is reached with schoolRequest, which only needs a base and a path; a bare
        // array reply arrives wrapped as items.
        schoolRequest(getBaseUrl(), "/servers", null, null, (json, response) -> {
            final List<ServerInfo> servers = new WilmaJsonMapper().parseServerLinks(
                    json.has("servers") ? json.getJsonArray("servers") : json.getJsonArray("items"));
            final int code = response.code();
            return () -> callback.onServersLoaded(servers, code);
        }, callback::onError);
    }

    /** fetchServers for the server picker. */
    public void loadServers(ServerListCallback callback) {
        fetchServers(callback);
    }

    // ---- the list steps of the post-then-reload chains (LoginResponseHandler*, LoginResponseCallback)

    /**
     * The message list of the session (GET /messages/list, as getMessages) for a chain step: the
     * messages go to onList; the chains go on with the first (newest) one.
     */
    private void messageListStep(final ListCallback listener, String serverUrl, String cookies) {
        // getJsonArray throws when Messages is missing, which ends as a 700 error.
        schoolRequest(serverUrl, "/messages/list", cookies, null, (json, response) -> {
            final List<Message3> messages = new WilmaJsonMapper().parseMessageList(json.getJsonArray("Messages"));
            final int code = response.code();
            return () -> listener.onList(messages, code);
        }, listener::onError);
    }

    /** One message with its content (GET /messages/{id}, as fetchMessage) for a chain step: onMessage. */
    private void messageDetailStep(final ListCallback listener, String serverUrl, String cookies, Message3 message) {
        // Reads the first element when the reply wraps the message in a Messages array, else the
        // reply itself; an empty Messages array throws and ends as 700.
        schoolRequest(serverUrl, "/messages/" + message.getId(), cookies, null, (json, response) -> {
            final Message3 detail = new WilmaJsonMapper().parseMessageDetail(
                    json.has("Messages") ? json.getJsonArray("Messages").getJsonObject(0) : json);
            final int code = response.code();
            return () -> listener.onMessage(detail, code);
        }, listener::onError);
    }

    /** The message list for LoginResponseHandler's chain (server, session cookies). */
    public void fetchMessageList(ListCallback listener, String serverUrl, String cookies) {
        messageListStep(listener, serverUrl, cookies);
    }

    /** The message list for LoginResponseHandler2's chain (server, session cookies). */
    public void login(ListCallback listener, String serverUrl, String cookies) {
        // An overload of login: a ListCallback first argument picks this one, not the sign-in
        // login.
        messageListStep(listener, serverUrl, cookies);
    }

    /** The message list for LoginResponseHandler3's chain (server, session cookies). */
    public void listCheck(ListCallback listener, String serverUrl, String cookies) {
        messageListStep(listener, serverUrl, cookies);
    }

    /** The message list for LoginResponseCallback's chain (server, session cookies). */
    public void retryWithSession(ListCallback listener, String serverUrl, String cookies) {
        messageListStep(listener, serverUrl, cookies);
    }

    /** The first message's content for LoginResponseHandler's chain. */
    public void fetchUserProfile(ListCallback listener, String serverUrl, String cookies, Message3 message) {
        messageDetailStep(listener, serverUrl, cookies, message);
    }

    /** The first message's content for LoginResponseHandler2's chain. */
    public void loadMessage(ListCallback listener, String serverUrl, String cookies, Message3 message) {
        messageDetailStep(listener, serverUrl, cookies, message);
    }

    /** The first message's content for LoginResponseHandler3's chain. */
    public void retryWith(ListCallback listener, String serverUrl, String cookies, Message3 message) {
        messageDetailStep(listener, serverUrl, cookies, message);
    }

    /** The first message's content for LoginResponseCallback's chain. */
    public void fetchMessageDetail(ListCallback listener, String serverUrl, String cookies, Message3 message) {
        messageDetailStep(listener, serverUrl, cookies, message);
    }

    // ---- child accounts and public keys (backend)

    /** The server URL stored for an account (the one its profile signs in to). */
    private String accountServerUrl(account2.SchoolAccount parent) {
        // Builds the whole stored profile only to read its server URL, on the caller's thread
        // before any request starts.
        return account.AccountRepository.getInstance(context).buildProfile(parent).getOrigServerUrl();
    }

    /**
     * A backend post signed as a parent account, the way ChildLoginStep signs: serverurl, username
     * (the account's user), pwd (its password), the given name/value pairs, then apikey =
     * ApiSigner.signRequestEncoded(time, pwd, serverurl, token, fields so far); the reply is read
     * as in signedPost.
     */
    private void parentSignedPost(final String path, final account2.SchoolAccount parent, final String serverUrl,
                                  final SignedReply reply, final ErrorSink errors, final String... fields) {
        // Three steps: the token from sendToken (delivered on the main thread), then the time from
        // NtpTimeTask, then the form and the post. A failure at any step goes to errors and stops
        // the chain.
        sendToken(new RequestCallback() {
            @Override
            public void onError(HashMap<String, String> map, int code) {
                errors.onError(map, code);
            }

            @Override
            public void onResponse(final String token, int code) {
                new app.sync.NtpTimeTask(new app.sync.ApiSigner.TimeCallback() {
                    @Override
                    public void onError(Exception e) {
                        errors.onError(exceptionErrors(e), 700);
                    }

                    @Override
                    public void onTime(Date date) {
                        // The password is read from the repository only when the time arrives; a
                        // missing one is sent and signed as "".
                        String password = formText(account.AccountRepository.getInstance(context).getPassword(parent));
                        FormBody.Builder form = new FormBody.Builder()
                                .add("serverurl", formText(serverUrl))
                                .add("username", formText(parent.school))
                                .add("pwd", password);
                        // fields are name/value pairs; an odd last name has no value and is
                        // dropped. Example: ("a", "1", "b") adds only a=1, and a null value is
                        // sent as "".
                        for (int i = 0; i + 1 < fields.length; i += 2) {
                            form.add(fields[i], formText(fields[i + 1]));
                        }
                        // The signature covers the form built so far, without apikey. build()
                        // leaves the builder usable, so apikey is added and the form built a
                        // second time for the post.
                        form.add("apikey", new app.sync.ApiSigner().signRequestEncoded(date, password, formText(serverUrl), token, form.build()));
                        postToBackend(path, form.build(), reply, errors);
                    }
                }).execute();
            }
        });
    }

    /** The child accounts of a parent account: children/list -> {accounts:[childLink...]}. */
    public void getChildAccounts(final ChildKeysListener listener, String serverUrl, account2.SchoolAccount account) {
        // The handler runs on the main thread through onMain; a reply with neither accounts nor
        // items throws JSONException and comes to onError with 700.
        parentSignedPost("children/list", account, serverUrl, (json, code) -> {
            // The org.json array is turned into the project's JsonArray through its text, since
            // parseChildLinks takes that type.
            JSONArray links = json.has("accounts") ? json.getJSONArray("accounts") : json.getJSONArray("items");
            listener.onChildAccountsLoaded(new WilmaJsonMapper().parseChildLinks(new json.JsonArray(links.toString())), code);
        }, listener::onError);
    }

    /**
     * Creates a child account for a role of the parent (ChildLoginStep: serverurl, username, pwd,
     * childslug, name, surname, childpwd); the reply's account and the child's password go to
     * onChildAccountCreated.
     */
    public void createChildAccount(ChildKeysListener listener, String serverUrl, account2.SchoolAccount account, app.model2.Role role, String childPassword) {
        sendToken(new ChildLoginStep(this, listener, serverUrl, account, role, childPassword, newEndpoint(), "children/create"));
    }

    /**
     * Deletes a child account (ParentLoginHandler: childusername, parentPassword, signed over the
     * parent's password); the deleted child comes back to onPermissionsChanged, which the child
     * list screens take as the end of the change.
     */
    public void deleteChildAccount(final ChildKeysListener listener, account2.SchoolAccount account, ChildAccount child) {
        // Only onChildAccount is renamed, to onPermissionsChanged; every other call passes through
        // unchanged.
        ChildKeysListener result = new ChildKeysListener() {
            @Override
            public void onError(HashMap<String, String> errors, int code) {
                listener.onError(errors, code);
            }

            @Override
            public void onChildAccountsLoaded(List<ChildAccount> children, int code) {
                listener.onChildAccountsLoaded(children, code);
            }

            @Override
            public void onChildAccountCreated(ChildAccount created, String password, int code) {
                listener.onChildAccountCreated(created, password, code);
            }

            @Override
            public void onChildAccount(ChildAccount deleted, int code) {
                listener.onPermissionsChanged(deleted, code);
            }

            @Override
            public void onPermissionsChanged(ChildAccount changed, int code) {
                listener.onPermissionsChanged(changed, code);
            }

            @Override
            public void onChildForwarded(int code) {
                listener.onChildForwarded(code);
            }
        };
        sendToken(new ParentLoginHandler(this, result, child, account, newEndpoint(), "children/delete"));
    }

    /** The child's feature permissions as the backend keeps them (parseFeatures reads them back). */
    private static String permissionsJson(ChildAccount child) {
        // Gson writes the settings' fields, then "version" is added from getDbVersion. Null
        // settings, or a JSON failure, send "{}".
        app.model2.CacheSettings settings = child.getChildPermissions();
        if (settings == null) {
            return "{}";
        }
        try {
            JSONObject json = new JSONObject(new com.google.gson.Gson().toJson(settings));
            json.put("version", settings.getDbVersion());
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Saves a child's permissions: children/permissions with childusername and childPermissions
     * (JSON); the saved account from the reply (or the child as sent) goes to onPermissionsChanged.
     */
    public void saveChildPermissions(final ChildKeysListener listener, account2.SchoolAccount account, final ChildAccount child) {
        // Unlike getChildAccounts, the server URL comes from the stored profile, not from the
        // caller.
        parentSignedPost("children/permissions", account, accountServerUrl(account), (json, code) -> {
            // A reply without "account" keeps the child as sent, so the listener always gets an
            // account.
            final ChildAccount saved = json.has("account")
                    ? new WilmaJsonMapper().parseChildLink(new JsonObjectWrapper(json.getJSONObject("account").toString()))
                    : child;
            listener.onPermissionsChanged(saved, code);
        }, listener::onError, "childusername", child.getChildUsername(), "childPermissions", permissionsJson(child));
    }

    /**
     * Hands a child account to another sign-in: children/forward with childusername, data (the
     * child's keys encrypted for the receiver's public keys), forwardusername, forwardpassword;
     * onChildForwarded.
     */
    public void forwardChildAccount(final ChildKeysListener listener, account2.SchoolAccount account, ChildAccount child, String encryptedData, String password, String userName) {
        // Field order in the form: serverurl, username and pwd of the parent, then childusername,
        // data, forwardusername and forwardpassword, then apikey.
        parentSignedPost("children/forward", account, accountServerUrl(account), (json, code) -> listener.onChildForwarded(code),
                listener::onError, "childusername", child.getChildUsername(), "data", encryptedData,
                "forwardusername", userName, "forwardpassword", password);
    }

    /**
     * The published public keys of key chains: keys/public (signed with the profile's session and
     * form key) with keychainIds (JSON array) -> {keys:[{publicKey,userID,publishDate}]}.
     */
    public void getPublicKeys(final ForwardResultListener listener, app.model2.ChildProfile profile, List<String> keychainIds) {
        // keychainIds goes as one field holding a JSON array's text, for example ["a","b"].
        signedPost("keys/public", profile.getOrigServerUrl(), profile.getCookies(), profile.toFormRole(), (json, code) -> {
            JSONArray keys = json.has("keys") ? json.getJSONArray("keys") : json.getJSONArray("items");
            // Arrays.asList is fixed-size; copying it into an ArrayList gives the listener a list
            // it can change.
            final List<PublicKeyInfo> list = new java.util.ArrayList<>(java.util.Arrays.asList(
                    new com.google.gson.Gson().fromJson(keys.toString(), PublicKeyInfo[].class)));
            // Unlike the other results, onPublicKeysLoaded carries no status code.
            listener.onPublicKeysLoaded(list);
        }, listener::onError, "keychainIds", new JSONArray(keychainIds).toString());
    }

    /**
     * Publishes this user's public key: keys/add with publicKey (signed with the profile's session
     * and form key); onKeyAdded. A refusal comes to onError with the reply's fields (a key the
     * server already has is answered with a "keyadded" field, which KeyManager takes as done).
     */
    public void addKeyToServer(final ForwardResultListener listener, app.model2.ChildProfile profile, String publicKey) {
        signedPost("keys/add", profile.getOrigServerUrl(), profile.getCookies(), profile.toFormRole(),
                (json, code) -> listener.onKeyAdded(code), listener::onError, "publicKey", publicKey);
    }

    // ---- push tokens (backend) and the school server's notification keys

    /** The profile of an account, or of its chosen child role when there is one. */
    private app.model2.ChildProfile pushProfile(account2.SchoolAccount parent, app.model2.Role child) {
        account.AccountRepository repository = account.AccountRepository.getInstance(context);
        return child == null ? repository.buildProfile(parent) : repository.buildProfileWith(parent, child);
    }

    /**
     * Registers this device's push token for the account (or its child role): push/tokens/add,
     * signed with the profile's session and form key, with pushId, the account's exams, obs and
     * news notification settings and messages; onRegistered.
     */
    public void registerPushToken(final SessionListener listener, account2.SchoolAccount parent, app.model2.Role child, String token, boolean messages) {
        // The three notification settings are sent as the texts stored for the account; messages
        // goes as "true" or "false".
        account.AccountRepository repository = account.AccountRepository.getInstance(context);
        app.model2.ChildProfile profile = pushProfile(parent, child);
        signedPost("push/tokens/add", profile.getOrigServerUrl(), profile.getCookies(), profile.toFormRole(),
                (json, code) -> listener.onRegistered(code), listener::onError,
                "pushId", token,
                "exams", repository.getUserString(parent, com.lorvavo.alrara.api.auth.AuthenticatorService.notifExamsKey),
                "obs", repository.getUserString(parent, com.lorvavo.alrara.api.auth.AuthenticatorService.notifObsKey),
                "news", repository.getUserString(parent, com.lorvavo.alrara.api.auth.AuthenticatorService.notifNewsKey),
                "messages", String.valueOf(messages));
    }

    /** Removes this device's push token for the account (or its child role): push/tokens/remove with pushId; onUnregistered. */
    public void unregisterPushToken(final SessionListener listener, account2.SchoolAccount parent, app.model2.Role child, String token) {
        app.model2.ChildProfile profile = pushProfile(parent, child);
        signedPost("push/tokens/remove", profile.getOrigServerUrl(), profile.getCookies(), profile.toFormRole(),
                (json, code) -> listener.onUnregistered(code), listener::onError, "pushId", token);
    }

    /** The notification keys the school server keeps for the user: GET /notifications/keys -> {keys:[...]}. */
    public void fetchNotificationKeys(final KeyDeleteCallback callback, String serverUrl, String cookies) {
        // Reads keys, else a bare array wrapped as items; a reply with neither throws and ends as
        // 700.
        schoolRequest(serverUrl, "/notifications/keys", cookies, null, (json, response) -> {
            final List<String> keys = new WilmaJsonMapper().parseStrings(json.has("keys") ? json.getJsonArray("keys") : json.getJsonArray("items"));
            final int code = response.code();
            return () -> callback.onKeysLoaded(keys, code);
        }, callback::onError);
    }

    /** Deletes one notification key on the school server: POST /notifications/keys/delete (key, formkey); onSuccess(key). */
    public void removeNotificationKey(final KeyDeleteCallback callback, String serverUrl, String cookies, String formKey, final String key) {
        // A null key or form key is sent as ""; the key given, not one from the reply, comes back
        // to onSuccess.
        FormBody form = new FormBody.Builder().add("key", formText(key)).add("formkey", formText(formKey)).build();
        schoolRequest(serverUrl, "/notifications/keys/delete", cookies, form, (json, response) -> {
            final int code = response.code();
            return () -> callback.onSuccess(key, code);
        }, callback::onError);
    }

    /** Deletes this device's push token on the school server: POST /notifications/tokens/delete (token, formkey); onMessageSent(int). */
    public void removeNotificationToken(final DataListener listener, String serverUrl, String cookies, String formKey, String token) {
        FormBody form = new FormBody.Builder().add("token", formText(token)).add("formkey", formText(formKey)).build();
        schoolRequest(serverUrl, "/notifications/tokens/delete", cookies, form, (json, response) -> {
            final int code = response.code();
            return () -> listener.onMessageSent(code);
        }, listener::onError);
    }

    // ---------------------------------------------------------------- messages

    /** The message list of the session; the reply's text comes along for the cache. */
    public void getMessages(final DataListener listener, String serverUrl, String cookies) {
        // A missing Messages array ends as 700. content is the parsed reply written out again by
        // toString, not the raw body text.
        schoolRequest(serverUrl, "/messages/list", cookies, null, (json, response) -> {
            final List<Message3> messages = new WilmaJsonMapper().parseMessageList(json.getJsonArray("Messages"));
            final String content = json.toString();
            final int code = response.code();
            return () -> listener.onMessagesLoaded(messages, content, code);
        }, listener::onError);
    }

    /** One message with its content, replies, recipients and events. */
    public void fetchMessage(final DataListener listener, String serverUrl, String cookies, Message3 message) {
        // Uses parseMessage, which reads replies, recipients and events, rather than
        // parseMessageDetail as the chain step does.
        schoolRequest(serverUrl, "/messages/" + message.getId(), cookies, null, (json, response) -> {
            final Message3 detail = new WilmaJsonMapper().parseMessage(
                    json.has("Messages") ? json.getJsonArray("Messages").getJsonObject(0) : json);
            final int code = response.code();
            return () -> listener.onMessageLoaded(detail, code);
        }, listener::onError);
    }

    /** A form of the role's form key and the message's id. */
    private static FormBody messageForm(FormRole role, Message3 message) {
        // id goes first; formkey is added only when the role has one, so markMessageRead, passing
        // no role, sends the id alone.
        FormBody.Builder form = new FormBody.Builder().add("id", String.valueOf(message.getId()));
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        return form.build();
    }

    public void archiveMessage(final DataListener listener, String serverUrl, String cookies, Message3 message, FormRole role) {
        schoolRequest(serverUrl, "/messages/archive", cookies, messageForm(role, message), (json, response) -> {
            final int code = response.code();
            return () -> listener.onMessageArchived(code);
        }, listener::onError);
    }

    public void unarchiveMessage(final DataListener listener, String serverUrl, String cookies, Message3 message, FormRole role) {
        schoolRequest(serverUrl, "/messages/unarchive", cookies, messageForm(role, message), (json, response) -> {
            final int code = response.code();
            return () -> listener.onMessageUnarchived(code);
        }, listener::onError);
    }

    public void markMessageRead(final DataListener listener, String serverUrl, String cookies, Message3 message) {
        schoolRequest(serverUrl, "/messages/read", cookies, messageForm(null, message), (json, response) -> {
            final int code = response.code();
            return () -> listener.onMessagesMarkedRead(code);
        }, listener::onError);
    }

    // ---------------------------------------------------------------- messages: bulk actions, sending, drafts (helper E)

    /** The server and session a delete token was handed out for, so the undo reaches the same place. */
    private final java.util.Map<String, String[]> deleteSessions = new java.util.concurrent.ConcurrentHashMap<>();

    /** A form of the messages' ids (one "id" field each) and the role's form key. */
    private static FormBody messagesForm(List<Message3> messages, String formKey) {
        // Example: messages 4 and 9 with form key K give id=4&id=9&formkey=K; an empty list sends
        // only the form key, and a null key leaves formkey out.
        FormBody.Builder form = new FormBody.Builder();
        for (Message3 message : messages) {
            form.add("id", String.valueOf(message.getId()));
        }
        if (formKey != null) {
            form.add("formkey", formKey);
        }
        return form.build();
    }

    /** Moves the messages to the archive folder; the same list comes back to onArchived. */
    public void archiveMessages(final ArchiveCallbacks callback, String serverUrl, String cookies, final List<Message3> messages, String formKey) {
        // Every failure, whatever its cause, goes to onSessionRequired with the error map and the
        // status.
        schoolRequest(serverUrl, "/messages/archive", cookies, messagesForm(messages, formKey), (json, response) -> {
            final int code = response.code();
            return () -> callback.onArchived(code, messages);
        }, callback::onSessionRequired);
    }

    /** Moves the messages back from the archive; the same list comes back to onUnarchived. */
    public void unarchiveMessages(final ArchiveCallbacks callback, String serverUrl, String cookies, final List<Message3> messages, String formKey) {
        schoolRequest(serverUrl, "/messages/unarchive", cookies, messagesForm(messages, formKey), (json, response) -> {
            final int code = response.code();
            return () -> callback.onUnarchived(code, messages);
        }, callback::onSessionRequired);
    }

    /**
     * Deletes the messages. The server answers with a delete token (deleteToken) that undoes the
     * delete through restoreMessage/restoreDeleted while the server still keeps the messages.
     */
    public void deleteMessages(final UndoCallbacks callback, final String serverUrl, final String cookies, List<Message3> messages, String formKey) {
        schoolRequest(serverUrl, "/messages/delete", cookies, messagesForm(messages, formKey), (json, response) -> {
            // A reply without deleteToken gives "", which is not stored, so that delete can't be
            // restored.
            final String token = json.optString("deleteToken", "");
            if (!token.isEmpty()) {
                // Stored on the OkHttp thread while restoreMessage reads on the caller's, which is
                // why the map is concurrent; each entry keeps the server and the cookies of the
                // delete.
                deleteSessions.put(token, new String[]{serverUrl, cookies});
            }
            final int code = response.code();
            return () -> callback.onMessageDeleted(code, token);
        }, callback::onError);
    }

    public void deleteMessages(UndoCallbacks callback, String serverUrl, String cookies, List<Message3> messages, FormRole role) {
        // A null role sends no form key.
        deleteMessages(callback, serverUrl, cookies, messages, role != null ? role.getFormKey() : null);
    }

    /** Undoes a delete by its token; queued tells whether the server still has to put the messages back. */
    public void restoreMessage(final DataListener listener, final String deleteToken) {
        // A null or unknown token fails at once with 700, without a request.
        String[] session = deleteToken != null ? deleteSessions.get(deleteToken) : null;
        if (session == null) {
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Exception", "No deleted messages for this token");
            deliverError(listener::onError, errors, 700);
            return;
        }
        FormBody form = new FormBody.Builder().add("deleteToken", deleteToken).build();
        // The restore goes to the server, and with the cookies, recorded at delete time, not the
        // current session's.
        schoolRequest(session[0], "/messages/restore", session[1], form, (json, response) -> {
            // Removed only after a successful reply, so a failed restore can be retried with the
            // same token.
            deleteSessions.remove(deleteToken);
            final boolean queued = json.optBoolean("queued", false);
            final int code = response.code();
            return () -> listener.onMessageRestored(code, queued);
        }, listener::onError);
    }

    public void restoreDeleted(DataListener listener, String deleteToken) {
        restoreMessage(listener, deleteToken);
    }

    /** The fields of a message being written: subject, body, recipients ("type:id") and the message settings. */
    private static FormBody.Builder composeForm(String subject, String content, List<app.model2.Recipient> recipients, app.model2.MessageFlags flags, FormRole role) {
        // Recipients repeats one field per person; example: types 1 and 2 with ids 10 and 20 give
        // Recipients=1:10 and Recipients=2:20. Flags go as "true"/"false" and are left out when
        // null. The builder is returned open so callers can add DraftId.
        FormBody.Builder form = new FormBody.Builder()
                .add("Subject", subject == null ? "" : subject)
                .add("Body", content == null ? "" : content);
        if (recipients != null) {
            for (app.model2.Recipient recipient : recipients) {
                form.add("Recipients", recipient.getType() + ":" + recipient.getId());
            }
        }
        if (flags != null) {
            form.add("ShowRecipients", String.valueOf(flags.isShowRecipients()));
            form.add("CollatedReplies", String.valueOf(flags.isCollatedReplies()));
        }
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        return form;
    }

    /** Sends a new message; the sent message (and the reply's text) go to onMessageSent with the list position. */
    public void sendMessage(final DataListener listener, final int position, String serverUrl, String cookies, String subject, String content, List<app.model2.Recipient> recipients, app.model2.MessageFlags flags, FormRole role) {
        sendComposed(listener, position, serverUrl, cookies, composeForm(subject, content, recipients, flags, role).build());
    }

    /** Sends a saved draft (its id goes along, the server drops the draft). */
    public void sendNewMessage(DataListener listener, int position, String serverUrl, String cookies, String subject, String content, List<app.model2.Recipient> recipients, app.model2.MessageFlags flags, FormRole role, int draftId) {
        // DraftId is added after formkey, onto the same composeForm fields sendMessage sends.
        sendComposed(listener, position, serverUrl, cookies, composeForm(subject, content, recipients, flags, role).add("DraftId", String.valueOf(draftId)).build());
    }

    private void sendComposed(final DataListener listener, final int position, String serverUrl, String cookies, FormBody form) {
        // A reply with a Messages array gives its first element as the sent message, else the
        // reply object itself is parsed.
        schoolRequest(serverUrl, "/messages/send", cookies, form, (json, response) -> {
            final String text = json.toString();
            final Message3 sent = new WilmaJsonMapper().parseMessage(json.has("Messages") ? json.getJsonArray("Messages").getJsonObject(0) : json);
            final int code = response.code();
            return () -> listener.onMessageSent(text, sent, position, code);
        }, listener::onError);
    }

    /** Replies to a message; the stored reply goes to onReplyLoaded(code, position, message, reply), the message with the reply in its reply list. */
    public void sendReply(final DataListener listener, final int position, String serverUrl, String cookies, final Message3 message, String content, FormRole role) {
        FormBody.Builder form = new FormBody.Builder().add("Body", content == null ? "" : content);
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        schoolRequest(serverUrl, "/messages/" + message.getId() + "/reply", cookies, form.build(), (json, response) -> {
            // Parsed on the OkHttp thread; the list change below waits for the main thread.
            final Message2 reply = new WilmaJsonMapper().parseReply(json);
            final int code = response.code();
            return () -> {
                message.getReplyList().add(reply); // on the main thread, where the screens read the list
                listener.onReplyLoaded(code, position, message, reply);
            };
        }, listener::onError);
    }

    /** Saves a new draft; the stored draft goes to onMessageContentLoaded. */
    public void saveDraft(DataListener listener, int position, String serverUrl, String cookies, String subject, String content, List<app.model2.Recipient> recipients, app.model2.MessageFlags flags, FormRole role) {
        storeDraft(listener, position, serverUrl, cookies, composeForm(subject, content, recipients, flags, role).build());
    }

    /** Saves over the draft draftId; the stored draft goes to onMessageContentLoaded. */
    public void updateDraft(DataListener listener, int position, String serverUrl, String cookies, String subject, String content, List<app.model2.Recipient> recipients, app.model2.MessageFlags flags, FormRole role, int draftId) {
        storeDraft(listener, position, serverUrl, cookies, composeForm(subject, content, recipients, flags, role).add("DraftId", String.valueOf(draftId)).build());
    }

    private void storeDraft(final DataListener listener, final int position, String serverUrl, String cookies, FormBody form) {
        // New and existing drafts share this path; only the DraftId field tells the two calls
        // apart.
        schoolRequest(serverUrl, "/messages/drafts/save", cookies, form, (json, response) -> {
            final String text = json.toString();
            final Message3 draft = new WilmaJsonMapper().parseMessage(json.has("Messages") ? json.getJsonArray("Messages").getJsonObject(0) : json);
            final int code = response.code();
            return () -> listener.onMessageContentLoaded(text, draft, position, code);
        }, listener::onError);
    }

    /** One draft with its recipients, to go on writing it (onMessageLoaded). */
    public void loadDraft(final DataListener listener, String serverUrl, String cookies, Message3 draft) {
        schoolRequest(serverUrl, "/messages/drafts/" + draft.getId(), cookies, null, (json, response) -> {
            final Message3 loaded = new WilmaJsonMapper().parseMessage(json.has("Messages") ? json.getJsonArray("Messages").getJsonObject(0) : json);
            final int code = response.code();
            return () -> listener.onMessageLoaded(loaded, code);
        }, listener::onError);
    }

    /** The message list again from the server (same request as getMessages). */
    public void loadMessagesFromServer(DataListener listener, String serverUrl, String cookies) {
        getMessages(listener, serverUrl, cookies);
    }

    /**
     * The message list read on the calling (background) thread, for the sync; null when the
     * request or its reply fails.
     */
    public List<Message3> fetchMessages(String serverUrl, String cookies, FormRole role) {
        // Blocking: execute() runs the call on the calling thread, so this must not run on the
        // main thread, where Android throws NetworkOnMainThreadException.
        try {
            Request.Builder request = new Request.Builder().url(schoolUrl(serverUrl, "/messages/list"));
            if (cookies != null && !cookies.isEmpty()) {
                request.header("Cookie", cookies);
            }
            try (okhttp3.Response response = http.newCall(request.build()).execute(); ResponseBody body = response.body()) {
                String text = body != null ? body.string() : "";
                // Stricter than enqueueJson: a failed status, a non-JSON body or an array reply
                // gives null, and so does an object without Messages.
                if (!response.isSuccessful() || !isJson(text) || !text.trim().startsWith("{")) {
                    return null;
                }
                JsonObjectWrapper json = new JsonObjectWrapper(text);
                if (!json.has("Messages")) {
                    return null;
                }
                return new WilmaJsonMapper().parseMessageList(json.getJsonArray("Messages"));
            }
        } catch (Exception e) {
            // Every failure, a bad address included, ends as null, so the caller can't tell the
            // causes apart.
            return null;
        }
    }

    // ---------------------------------------------------------------- messages: recipients, profiles, attachments (helper E)

    /** The teachers one can write to (TeacherRecipient list under "Teachers"). */
    public void fetchRecipients(final DataListener listener, String serverUrl, String cookies) {
        teachersRequest(listener, serverUrl, cookies, "/messages/recipients/teachers");
    }

    /** The class teachers (for the class-control marks of a teacher's recipients). */
    public void fetchRecipients(DataListener listener, String serverUrl, String cookies, account.AccountRepository accounts) {
        teachersRequest(listener, serverUrl, cookies, "/messages/recipients/classteachers");
    }

    public void fetchClassTeachers(DataListener listener, String serverUrl, String cookies, account.AccountRepository accounts) {
        teachersRequest(listener, serverUrl, cookies, "/messages/recipients/classteachers");
    }

    /**
     * Teachers when present, else items from a bare array; a reply with neither throws and ends as
     * 700.
     */
    private void teachersRequest(final DataListener listener, String serverUrl, String cookies, String path) {
        schoolRequest(serverUrl, path, cookies, null, (json, response) -> {
            final List<TeacherRecipient> teachers = new WilmaJsonMapper().parseTeacherList(json.getJsonArray(json.has("Teachers") ? "Teachers" : "items"));
            final int code = response.code();
            return () -> listener.onTeachersLoaded(teachers, code);
        }, listener::onError);
    }

    /** The recipients of the session through the backend (signed; its "recipients" object goes to onGuardianDetailsLoaded). */
    public void loadRecipientsFromApi(DataListener listener, String serverUrl, String session, FormRole role) {
        sendToken(new WilmaRecipientsHandler(this, listener, serverUrl, session, role, newEndpoint(), "messages/recipients"));
    }

    /** The recipients the school server lets this role write to ("recipients" object, onGuardianDetailsLoaded). */
    public void fetchProfile(final DataListener listener, String serverUrl, String cookies, FormRole role) {
        // Reads the recipients object when present, else the whole reply.
        schoolRequest(serverUrl, "/messages/recipients", cookies, null, (json, response) -> {
            final GuardianDetails details = new WilmaJsonMapper().parseGuardianAccess(json.has("recipients") ? json.getJsonObject("recipients") : json);
            final int code = response.code();
            return () -> listener.onGuardianDetailsLoaded(details, code);
        }, listener::onError);
    }

    /** The address of a person's photo on the school server (thumbnail = the small one). */
    public String getProfileImageUrl(int id, String type, String cookies, String serverUrl, boolean thumbnail) {
        // Only builds the address; nothing is sent. Example: id 5, type "t" and thumbnail give S +
        // "/profiles/photo/t/5?thumb=1".
        return schoolUrl(serverUrl, "/profiles/photo/" + type + "/" + id + (thumbnail ? "?thumb=1" : ""));
    }

    public String getProfilePictureUrl(int id, String type, String serverUrl, String cookies, boolean thumbnail) {
        return getProfileImageUrl(id, type, cookies, serverUrl, thumbnail);
    }

    /**
     * Uploads a picked file to the backend's attachment store (multipart "file" with the session
     * it belongs to); the stored files go to onFilesLoaded.
     */
    public void uploadFile(final DataListener listener, final android.net.Uri uri, final String mimeType, String serverUrl, String session, FormRole role) {
        // A null MIME type falls back to application/octet-stream; text MediaType.parse can't read
        // gives null, and the part then has no content type.
        final okhttp3.MediaType type = okhttp3.MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");
        // Streams from the content resolver while OkHttp writes and opens a new stream on each
        // write, so a repeated write reads the file again from the start; nothing is loaded into
        // memory first.
        RequestBody file = new RequestBody() {
            @Override
            public okhttp3.MediaType contentType() {
                return type;
            }

            @Override
            public void writeTo(okio.BufferedSink sink) throws IOException {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        // A null stream fails the write with IOException, which fails the call and
                        // reaches onError as 700.
                        throw new IOException("Can't open " + uri);
                    }
                    sink.writeAll(okio.Okio.source(in));
                }
            }
        };
        // The URI's last path segment names the part, or "file" when there is none.
        String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("wilmaserver", serverUrl == null ? "" : serverUrl)
                .addFormDataPart("wilmasession", session == null ? "" : session)
                .addFormDataPart("file", name, file);
        if (role != null && role.getFormKey() != null) {
            body.addFormDataPart("formkey", role.getFormKey());
        }
        Request request;
        try {
            // getBaseUrl has no trailing slash, so the path brings its own.
            request = new Request.Builder().url(getBaseUrl() + "/v3/attachments/upload").post(body.build()).build();
        } catch (IllegalArgumentException e) {
            deliverError(listener::onError, exceptionErrors(e), 700);
            return;
        }
        // Expects items, that is a bare array reply or an object with items; parsed on the OkHttp
        // thread.
        sendForJson(request, (json, response) -> {
            final List<FileInfo> stored = new WilmaJsonMapper().parseAttachments(json.getJsonArray("items"));
            final int code = response.code();
            return () -> listener.onFilesLoaded(stored, code);
        }, listener::onError);
    }

    /**
     * Downloads an attachment from the backend's store by its file id. The bytes are read off the
     * main thread (progress goes to progress on the main thread) and handed over as a stream.
     */
    public void downloadFile(final DownloadCallback callback, String fileId, final ProgressCallback progress) {
        Request request;
        try {
            // URLEncoder encodes for forms, so a space becomes "+": "a b" gives "a+b". A null id
            // throws NullPointerException, caught below as 700.
            request = new Request.Builder().url(getBaseUrl() + "/v3/attachments/download/?id=" + java.net.URLEncoder.encode(fileId, "UTF-8")).build();
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException | NullPointerException e) {
            deliverError(callback::onFailure, exceptionErrors(e), 700);
            return;
        }
        http.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                deliverError(callback::onFailure, exceptionErrors(e), 700);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                final int code = response.code();
                try (ResponseBody body = response.body()) {
                    // A failed status or a missing body gives the server's fields when the body is
                    // a JSON object, else an empty map with the status.
                    if (!response.isSuccessful() || body == null) {
                        HashMap<String, String> map = new HashMap<>();
                        String text = body != null ? body.string() : "";
                        if (isJson(text) && text.trim().startsWith("{")) {
                            fillErrors(new JSONObject(text), map);
                        }
                        deliverError(callback::onFailure, map, code);
                        return;
                    }
                    // contentLength is -1 when the reply gives no length; it goes to progress
                    // unchanged.
                    final long total = body.contentLength();
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    long read = 0;
                    try (InputStream in = body.byteStream()) {
                        int n;
                        // The whole file is held in memory. Each read takes up to 8192 bytes and
                        // posts progress; example: 20000 bytes read in full buffers post 8192,
                        // 16384 and 20000.
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            read += n;
                            if (progress != null) {
                                // A copy per post, because read keeps growing after the post is
                                // queued and the lambda needs a value that no longer changes.
                                final long sofar = read;
                                main.post(() -> progress.onProgress(sofar, total, false));
                            }
                        }
                    }
                    final long size = read;
                    final byte[] data = out.toByteArray();
                    // The last progress call (done true) and onSuccess run in one posted task,
                    // after every earlier progress post, so the order is kept.
                    main.post(() -> {
                        if (progress != null) {
                            progress.onProgress(size, total, true);
                        }
                        callback.onSuccess(new java.io.ByteArrayInputStream(data), code);
                    });
                } catch (Exception e) {
                    deliverError(callback::onFailure, exceptionErrors(e), 700);
                }
            }
        });
    }

    /** The details of one stored attachment (by the id in its link) from the backend (onFileLoaded). */
    public void loadAttachment(final DataListener listener, String fileId) {
        String id;
        try {
            id = java.net.URLEncoder.encode(fileId, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | NullPointerException e) {
            deliverError(listener::onError, exceptionErrors(e), 700);
            return;
        }
        // The backend is reached through schoolRequest with no cookies; the id is already
        // URL-encoded in the query.
        schoolRequest(getBaseUrl(), "/v3/attachments/?id=" + id, null, null, (json, response) -> {
            final FileInfo file = new WilmaJsonMapper().parseFile(json);
            final int code = response.code();
            return () -> listener.onFileLoaded(file, code);
        }, listener::onError);
    }

    /** A one-time upload key from the backend (the token that starts a signed upload). */
    public void requestUploadKey(RequestCallback callback) {
        sendToken(callback);
    }

    // ---------------------------------------------------------------- schedule, courses, exams (helper E)

    /** A day as the school server and the backend take it in queries: yyyy-MM-dd. */
    static String day(Date date) {
        // A new formatter on every call, because SimpleDateFormat is not safe to share between
        // threads; the device's time zone decides the day.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date);
    }

    /** What a binary reply (a PDF, a file) is turned into, on a worker thread. */
    interface BytesReply {
        Runnable handle(byte[] data, int code);
    }

    /** GETs url with the session cookies; a successful body's bytes go to reply, errors as in schoolRequest. */
    void bytesRequest(String url, String cookies, final BytesReply reply, final ErrorSink errors) {
        final Request.Builder request;
        try {
            request = new Request.Builder().url(url);
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverError(errors, exceptionErrors(e), 700);
            return;
        }
        if (cookies != null && !cookies.isEmpty()) {
            request.header("Cookie", cookies);
        }
        http.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                deliverError(errors, exceptionErrors(e), 700);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try (ResponseBody body = response.body()) {
                    // The whole body is read into memory, also for a failed status, so its text
                    // can be checked for JSON error fields.
                    byte[] data = body != null ? body.bytes() : new byte[0];
                    if (!response.isSuccessful()) {
                        HashMap<String, String> map = new HashMap<>();
                        String text = new String(data, StandardCharsets.UTF_8);
                        if (isJson(text) && text.trim().startsWith("{")) {
                            fillErrors(new JSONObject(text), map);
                        }
                        deliverError(errors, map, response.code());
                        return;
                    }
                    // handle runs on the OkHttp thread; the Runnable it returns runs on the main
                    // thread, and a null one posts nothing.
                    Runnable result = reply.handle(data, response.code());
                    if (result != null) {
                        main.post(result);
                    }
                } catch (Exception e) {
                    deliverError(errors, exceptionErrors(e), 700);
                }
            }
        });
    }

    /** The week of date from the school server ({Schedule, Terms}); onScheduleLoaded. */
    public void loadWeekSchedule(final LessonsCallback callback, String serverUrl, final Date date, String cookies) {
        // The same date object goes to the parser and back to onScheduleLoaded.
        schoolRequest(serverUrl, "/schedule?date=" + day(date), cookies, null, (json, response) -> {
            final Schedule schedule = new WilmaJsonMapper().parseScheduleBundle(json, date);
            final int code = response.code();
            return () -> callback.onScheduleLoaded(schedule, date, code);
        }, callback::onError);
    }

    /** The schedule from start to end with the school's terms ({Schedule, Terms}); onTermsLoaded. */
    public void loadScheduleRange(final LessonsCallback callback, String serverUrl, final Date start, Date end, String cookies) {
        schoolRequest(serverUrl, "/schedule?date=" + day(start) + "&end=" + day(end), cookies, null, (json, response) -> {
            final Schedule schedule = new WilmaJsonMapper().parseScheduleBundle(json, start);
            final int code = response.code();
            return () -> callback.onTermsLoaded(schedule, start, code);
        }, callback::onError);
    }

    /** The printable (PDF) week of date in the page size and colour scheme picked; onPdfReady. */
    public void loadPrintableSchedule(final LessonsCallback callback, String size, int colorType, final Date date, String serverUrl, String cookies) {
        // colorType goes as a plain number; size is URL-encoded below, and a null size is sent as
        // "".
        String query = "/schedule/print?date=" + day(date) + "&color=" + colorType;
        try {
            query += "&size=" + java.net.URLEncoder.encode(size == null ? "" : size, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            deliverError(callback::onError, exceptionErrors(e), 700);
            return;
        }
        String url;
        try {
            url = schoolUrl(serverUrl, query);
        } catch (NullPointerException e) {
            deliverError(callback::onError, exceptionErrors(e), 700);
            return;
        }
        // The PDF comes back as a stream over the bytes already in memory.
        bytesRequest(url, cookies, (data, code) -> () -> callback.onPdfReady(new java.io.ByteArrayInputStream(data), date, code), callback::onError);
    }

    /** The role's schedule plans and terms between start and end ({schedule, terms}); onSchoolScheduleLoaded. */
    public void requestSchedule(final LessonsCallback callback, String serverUrl, String cookies, int primusId, Date start, Date end) {
        // primusId and the two days go in the query, the days in day()'s yyyy-MM-dd form.
        schoolRequest(serverUrl, "/schedule/index_json?p=" + primusId + "&start=" + day(start) + "&end=" + day(end), cookies, null, (json, response) -> {
            final SchoolSchedule schedule = new WilmaJsonMapper().parseSchedule(json);
            final int code = response.code();
            return () -> callback.onSchoolScheduleLoaded(schedule, code);
        }, callback::onError);
    }

    /** The schedule plans and terms through the backend (signed); onSchoolScheduleLoaded. */
    public void fetchSchedule(LessonsCallback callback, String serverUrl, String session, FormRole role, Date start, Date end) {
        // The path, query included, is what the step posts to once it has the token.
        sendToken(new ScheduleFetchListener(this, callback, serverUrl, session, role, newEndpoint(), "schedule?start=" + day(start) + "&end=" + day(end)));
    }

    /** The whole schedule between start and end through the backend (signed); onScheduleFetched. */
    public void loadFullSchedule(LessonsCallback callback, String serverUrl, String session, FormRole role, Date start, Date end) {
        sendToken(new SessionFetchListener(this, callback, serverUrl, session, role, newEndpoint(), "schedule/full?start=" + day(start) + "&end=" + day(end)));
    }

    /** The current schedule (with its lessons' courses) through the backend (signed); onScheduleFetched. */
    public void fetchLessons(LessonsCallback callback, String serverUrl, String session, FormRole role) {
        // The same step as loadFullSchedule, without a date range in the path.
        sendToken(new SessionFetchListener(this, callback, serverUrl, session, role, newEndpoint(), "schedule/full"));
    }

    /** The home page's year-in-review state; the same signed request as login(ReviewListener, ...). */
    public void loadTimetable(ReviewListener listener, String serverUrl, String session, FormRole role) {
        // Named for the timetable screen but sends wrapped/config, the same signed request as
        // login(ReviewListener, ...).
        login(listener, serverUrl, session, role);
    }

    /** The groups (courses) of the role: {Groups:[...]}; onCoursesLoaded. */
    public void loadCourses(final CourseCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/groups", cookies, null, (json, response) -> {
            // Groups when present, else a bare array wrapped as items; a reply with neither ends
            // as 700.
            final List<Course> courses = new WilmaJsonMapper().parseCourseList(json.getJsonArray(json.has("Groups") ? "Groups" : "items"));
            final int code = response.code();
            return () -> callback.onCoursesLoaded(courses, code);
        }, callback::onError);
    }

    public void fetchCourses(CourseCallback callback, String serverUrl, String cookies) {
        loadCourses(callback, serverUrl, cookies);
    }

    public void fetchGroups(CourseCallback callback, String serverUrl, String cookies) {
        loadCourses(callback, serverUrl, cookies);
    }

    /** One group with its teachers, homework, exams, students and diary; onCourseLoaded. */
    public void loadCourse(final CourseCallback callback, String serverUrl, String cookies, Course course) {
        schoolRequest(serverUrl, "/groups/" + course.getId(), cookies, null, (json, response) -> {
            // A reply wrapping the group in a Groups array gives its first element; an empty array
            // throws and ends as 700.
            final Course loaded = new WilmaJsonMapper().parseCourse(json.has("Groups")
                    ? json.getJsonArray("Groups").getJsonObject(0) : json);
            final int code = response.code();
            return () -> callback.onCourseLoaded(loaded, code);
        }, callback::onError);
    }

    public void fetchCourse(CourseCallback callback, String serverUrl, String cookies, Course course) {
        loadCourse(callback, serverUrl, cookies, course);
    }

    public void getCourse(CourseCallback callback, String serverUrl, String cookies, Course course) {
        loadCourse(callback, serverUrl, cookies, course);
    }

    public void loadGroupContent(CourseCallback callback, String serverUrl, String cookies, Course course) {
        loadCourse(callback, serverUrl, cookies, course);
    }

    /** The role's coming and past exams: {Exams:[...]}; onExamsLoaded. */
    public void getExams(final ExamSelectListener listener, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/exams", cookies, null, (json, response) -> {
            // Exams when present, else items; parsed on the OkHttp thread.
            final List<Exam> exams = new WilmaJsonMapper().parseExams(json.getJsonArray(json.has("Exams") ? "Exams" : "items"));
            final int code = response.code();
            return () -> listener.onExamsLoaded(exams, code);
        }, listener::onError);
    }

    public void requestExams(ExamSelectListener listener, String serverUrl, String cookies) {
        getExams(listener, serverUrl, cookies);
    }

    public void fetchExams(ExamSelectListener listener, String serverUrl, String cookies) {
        getExams(listener, serverUrl, cookies);
    }

    /** Exams with the school's terms through the backend (signed; {exams, terms}); onExamsLoaded(exams, terms). */
    public void loadExams(ErrorReporter reporter, String serverUrl, String session, FormRole role) {
        // The step gets the reporter, whose deliverResult takes the errors; the path has no query.
        sendToken(new AuthFlowCallback(this, reporter, serverUrl, session, role, newEndpoint(), "exams"));
    }

    // ---------------------------------------------------------------- school data: grades, people, classes, observations, news, rooms (helper E)

    /** The array under key of a reply (a bare JSON array arrives as "items"); empty when missing. */
    private static json.JsonArray listOf(JsonObjectWrapper json, String key) {
        // Order: key, then items, then an empty array, so a reply missing both lists gives an
        // empty result instead of an error.
        if (json.has(key)) {
            return json.getJsonArray(key);
        }
        return json.has("items") ? json.getJsonArray("items") : new json.JsonArray();
    }

    /** The Gson list type of element. */
    private static java.lang.reflect.Type listType(Class<?> element) {
        // Gson needs a Type that carries the element class; a class literal can't say List of X,
        // so TypeToken builds it at run time.
        return com.google.gson.reflect.TypeToken.getParameterized(List.class, element).getType();
    }

    /** The role's grades per course: {Grades:[{codename, name, teacherName, grade, graduate_date}]}; onGradesLoaded. */
    public void fetchGrades(final GradesCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/grades", cookies, null, (json, response) -> {
            // Gson maps by field names, so the reply's keys must match app.courses.Course's
            // fields, or those fields stay at their defaults.
            final List<app.courses.Course> grades = new com.google.gson.Gson().fromJson(listOf(json, "Grades").toString(), listType(app.courses.Course.class));
            final int code = response.code();
            return () -> callback.onGradesLoaded(grades, code);
        }, callback::onError);
    }

    /** The school's teachers: {Teachers:[{Id, Name, Caption}]}; onTeachersLoaded. */
    public void fetchTeachers(final TeachersCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/teachers", cookies, null, (json, response) -> {
            json.JsonArray items = listOf(json, "Teachers");
            final List<Info> teachers = new java.util.ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JsonObjectWrapper item = items.getJsonObject(i);
                // Missing fields become -1 for Id and "" for the texts, so a partial entry still
                // makes an Info.
                teachers.add(new Info(item.optInt("Id", -1), item.optString("Name", ""), item.optString("Caption", "")));
            }
            final int code = response.code();
            return () -> callback.onTeachersLoaded(teachers, code);
        }, callback::onLoadError);
    }

    /** The name of the child's class: {ClassName}; onClassName. */
    public void fetchClassName(final ClassNameListener listener, app.model2.ChildProfile profile) {
        // Uses the profile's school server address and cookies; the listener gets no status code.
        schoolRequest(profile.getWilmaServerUrl(), "/schools/class", profile.getCookies(), null, (json, response) -> {
            final String name = json.optString("ClassName", "");
            return () -> listener.onClassName(name);
        }, listener::onError);
    }

    /** The schools of the user with their classes: {Schools:[{Id, Name, Classes}]}; onSchoolsLoaded. */
    public void loadSchools(final ClassListener listener, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/schools", cookies, null, (json, response) -> {
            final List<School> schools = new com.google.gson.Gson().fromJson(listOf(json, "Schools").toString(), listType(School.class));
            final int code = response.code();
            return () -> listener.onSchoolsLoaded(schools, code);
        }, listener::onError);
    }

    /** The classes of a school: {Classes:[{Id, Name, Class, ClassName, SchoolId}]}; onClassesLoaded. */
    public void loadClasses(final ResultCallback callback, int schoolId, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/schools/" + schoolId + "/classes", cookies, null, (json, response) -> {
            final List<SchoolClass> classes = new WilmaJsonMapper().parseClassRefs(listOf(json, "Classes"));
            final int code = response.code();
            return () -> callback.onClassesLoaded(classes, code);
        }, callback::onError);
    }

    /** The students of a class: {Students:[{Id, Name}]}; onStudentsLoaded. */
    public void loadStudents(final ClassListener listener, int classId, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/classes/" + classId + "/students", cookies, null, (json, response) -> {
            final List<Student> students = new WilmaJsonMapper().parseShortCourses(listOf(json, "Students"));
            final int code = response.code();
            return () -> listener.onStudentsLoaded(students, code);
        }, listener::onError);
    }

    /** The class view's people list (same request as loadStudents). */
    public void loadLessons(ClassListener listener, int classId, String serverUrl, String cookies) {
        loadStudents(listener, classId, serverUrl, cookies);
    }

    /** The user with its roles again (same request as refreshLogin); onLoaded. */
    public void loadRoles(ExcuseStatusListener listener, String serverUrl, String cookies) {
        refreshLogin(listener, serverUrl, cookies);
    }

    /**
     * The role's observations (lesson notes and absences): {Observations:[...], ExcuseAllowed};
     * onAllowedCheck(observations, excuse allowed, code).
     */
    public void getObservations(final DataCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/attendance/index_json", cookies, null, (json, response) -> {
            final List<LessonEvent> observations = new WilmaJsonMapper().parseObservations(listOf(json, "Observations"));
            // A missing ExcuseAllowed counts as false.
            final boolean allowed = json.optBoolean("ExcuseAllowed", false);
            final int code = response.code();
            return () -> callback.onAllowedCheck(observations, allowed, code);
        }, callback::onError);
    }

    public void fetchObservations(DataCallback callback, String serverUrl, String cookies) {
        getObservations(callback, serverUrl, cookies);
    }

    public void fetchData(DataCallback callback, String serverUrl, String cookies) {
        getObservations(callback, serverUrl, cookies);
    }

    /** The school's news: {News:[{Id, StartDate, EndDate, Topic, Description, Creator, Created}]}; onNewsListLoaded. */
    public void loadNews(final NewsCallback callback, String serverUrl, String cookies) {
        // List errors go to onNewsRequired, as do those of fetchNews.
        schoolRequest(serverUrl, "/news", cookies, null, (json, response) -> {
            final List<Post> news = new WilmaJsonMapper().parseNewsList(listOf(json, "News"));
            final int code = response.code();
            return () -> callback.onNewsListLoaded(news, code);
        }, callback::onNewsRequired);
    }

    /** One news item with its ContentHtml; displayNews. */
    public void fetchNews(final NewsCallback callback, String serverUrl, String cookies, Post post) {
        schoolRequest(serverUrl, "/news/" + post.getId(), cookies, null, (json, response) -> {
            final Post news = new WilmaJsonMapper().parseNews(json.has("News") ? json.getJsonArray("News").getJsonObject(0) : json);
            final int code = response.code();
            return () -> callback.displayNews(news, code);
        }, callback::onNewsRequired);
    }

    /** The school's rooms: {Rooms:[{Id, Caption, LongCaption}]}; onRoomsLoaded. */
    public void getRooms(final RoomsListener listener, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/rooms", cookies, null, (json, response) -> {
            final List<Room> rooms = new WilmaJsonMapper().parseSubjectOptions(listOf(json, "Rooms"));
            final int code = response.code();
            return () -> listener.onRoomsLoaded(rooms, code);
        }, listener::onLoadFailed);
    }

    /** A room's reservations (a day plan); onLessonsLoaded. */
    public void getRoomSchedule(final Room room, final ScheduleListener listener, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/rooms/" + room.getId() + "/schedule", cookies, null, (json, response) -> {
            final RoomSchedule2 schedule = new WilmaJsonMapper().parseDaySchedule(json, room);
            final int code = response.code();
            return () -> listener.onLessonsLoaded(schedule, code);
        }, listener::onCredentialsError);
    }

    /** A teacher's week: a day plan like a room's, each lesson with its rooms; onTeacherResponse. */
    public void getTeacherSchedule(final Info teacher, final TeachersCallback callback, String serverUrl, String cookies) {
        // teacher.getCode() fills the path; a null code puts the text "null" into it.
        schoolRequest(serverUrl, "/teachers/" + teacher.getCode() + "/schedule", cookies, null, (json, response) -> {
            final TeacherResponse schedule = new WilmaJsonMapper().parseDayPlan(json);
            final int code = response.code();
            return () -> callback.onTeacherResponse(schedule, code);
        }, callback::onLoadError);
    }

    /** The app's task list from the backend: [{name, desc, date, start, end, done}]; onAssignments. */
    public void fetchAssignments(final AssignmentsListener listener) {
        // The backend, with no cookies; a bare array reply arrives as items and listOf reads it.
        schoolRequest(getBaseUrl(), "/assignments", null, null, (json, response) -> {
            final List<Assignment> assignments = new com.google.gson.Gson().fromJson(listOf(json, "assignments").toString(), listType(Assignment.class));
            final int code = response.code();
            return () -> listener.onAssignments(assignments, code);
        }, listener::onError);
    }

    // ---------------------------------------------------------------- homework, course trays, absences and excuses (helper E)

    /** The homework of the role's groups between start and end through the backend (signed; {homeworks, courses, schedule}); onDashboardLoaded. */
    public void fetchHomeworks(HomeworkCallback callback, String serverUrl, String session, FormRole role, Date start, Date end) {
        // The days use day()'s yyyy-MM-dd and travel in the path the step posts to.
        sendToken(new TimetableFetchListener(this, callback, serverUrl, session, role, newEndpoint(), "homework?start=" + day(start) + "&end=" + day(end)));
    }

    /** Shares new homework for a group through the backend (signed: content, groupID, public, attachment[]); onHomeworkAdded. */
    public void addHomework(HomeworkCallback callback, String serverUrl, String session, FormRole role, Course course, String content, boolean isPublic, List<String> attachments) {
        // All the homework fields go to the step; it adds them to the signed form once the token
        // and time are known.
        sendToken(new HomeworkPostHandler(this, callback, serverUrl, session, content, course, isPublic, attachments, role, newEndpoint(), "homework/add"));
    }

    /** Changes shared homework through the backend (signed: the add fields + homeworkID); onHomeworkEdited. */
    public void editHomework(HomeworkCallback callback, String serverUrl, String session, FormRole role, Course course, String content, boolean isPublic, Homework homework, List<String> attachments) {
        sendToken(new SignedHomeworkUpload(this, callback, serverUrl, session, content, course, isPublic, attachments, homework, role, newEndpoint(), "homework/edit"));
    }

    /** Removes shared homework through the backend (signed: homeworkID); onHomeworkDeleted. */
    public void deleteHomework(HomeworkCallback callback, String serverUrl, String session, FormRole role, Homework homework) {
        sendToken(new HomeworkFetchListener(this, callback, serverUrl, session, homework, role, newEndpoint(), "homework/delete"));
    }

    /** What a page (HTML) reply is turned into; runs on the main thread (the tray script needs it). */
    interface PageReply {
        void handle(String page, int code);
    }

    /** GETs (or POSTs form to) path on the school server with the cookies; the page's text goes to reply on the main thread. */
    void pageRequest(String serverUrl, String path, String cookies, FormBody form, final PageReply reply, final ErrorSink errors) {
        final Request.Builder request;
        try {
            request = new Request.Builder().url(schoolUrl(serverUrl, path));
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverError(errors, exceptionErrors(e), 700);
            return;
        }
        if (cookies != null && !cookies.isEmpty()) {
            request.header("Cookie", cookies);
        }
        if (form != null) {
            request.post(form);
        }
        http.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                deliverError(errors, exceptionErrors(e), 700);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                try (ResponseBody body = response.body()) {
                    // The body is read as text even for a failed status; a JSON object error page
                    // gives its fields.
                    final String text = body != null ? body.string() : "";
                    final int code = response.code();
                    if (!response.isSuccessful()) {
                        HashMap<String, String> map = new HashMap<>();
                        if (isJson(text) && text.trim().startsWith("{")) {
                            fillErrors(new JSONObject(text), map);
                        }
                        deliverError(errors, map, code);
                        return;
                    }
                    // Unlike schoolRequest, the page handler itself runs on the main thread, so
                    // the parsing it starts begins there.
                    main.post(() -> reply.handle(text, code));
                } catch (Exception e) {
                    deliverError(errors, exceptionErrors(e), 700);
                }
            }
        });
    }

    /** The course trays open to the role (links of the selection page's list); onPairsLoaded(href, name). */
    public void fetchTrays(final LoginCallback callback, String serverUrl, String cookies) {
        // The parser's pairs go to onPairsLoaded with the page's status.
        pageRequest(serverUrl, "/selection/view", cookies, null,
                (page, code) -> callback.onPairsLoaded(new app.chat.CoursePageParser().parseMenuItems(page), code), callback::onError);
    }

    /** One tray page (its tray script's TRAY entry); onCourseTraySelected. */
    public void loadTrayData(final LoginCallback callback, String serverUrl, String cookies, FormRole role, String trayId) {
        // The parser gets the page as a script argument plus the context; its tray comes with the
        // page's status, its errors with 700.
        pageRequest(serverUrl, "/selection/" + trayId, cookies, null, (page, code) ->
                new app.chat.CoursePageParser().fetchTrays(new app.chat.CoursePageParser.TrayListener() {
                    @Override
                    public void onTray(CourseTray tray) {
                        callback.onCourseTraySelected(tray, code);
                    }

                    @Override
                    public void onError(HashMap<String, String> errors) {
                        callback.onError(errors, 700);
                    }
                }, trayScriptArgument(page), context), callback::onError);
    }

    /** The courses of a tray group with their details; onDetailsLoaded(details, page, code). */
    public void fetchDetails(final LoginCallback callback, String serverUrl, String cookies, String id) {
        pageRequest(serverUrl, "/selection/" + id + "/details", cookies, null, (page, code) ->
                new app.chat.CoursePageParser().fetchCourses(new app.chat.CoursePageParser.CourseListener() {
                    @Override
                    public void onCourses(List<TrayDetail> courses, String courseId) {
                        callback.onDetailsLoaded(courses, page, code);
                    }

                    @Override
                    public void onError(HashMap<String, String> errors) {
                        callback.onError(errors, 700);
                    }
                }, trayScriptArgument(page), context), callback::onError);
    }

    /** Whether the item is picked and how many have picked it; onSelectionCount(selected, students, id). */
    public void fetchCount(final LoginCallback callback, String serverUrl, String cookies, FormRole role, coursetray.TrayItem item) {
        pageRequest(serverUrl, "/selection/" + item.getId() + "/info", cookies, null, (page, code) ->
                new app.chat.CoursePageParser().fetchSetDetails(new app.chat.CoursePageParser.SetDetailsListener() {
                    @Override
                    public void onDetails(boolean selected, int students, String id) {
                        callback.onSelectionCount(selected, students, id);
                    }

                    @Override
                    public void onError(HashMap<String, String> errors) {
                        callback.onError(errors, 700);
                    }
                }, trayScriptArgument(page), context, item.getId()), callback::onError);
    }

    /** A page as the tray script's argument: trayparser.js ends with its parse function, so "(page)" appended on the next line calls it. */
    private static String trayScriptArgument(String page) {
        // JSONObject.quote writes the page as a quoted, escaped string literal; example: the page
        // a"b gives ("a\"b").
        return "(" + JSONObject.quote(page) + ")";
    }

    /** Picks the item, or unpicks it when it is picked already (the item dialog's one call for both); the sign-up state goes to onSelectResult(selected, students, id). */
    public void selectTrayItem(LoginCallback callback, String serverUrl, String cookies, FormRole role, coursetray.TrayItem item) {
        // The message follows the item's current state: a picked item sends "unpick-group", an
        // unpicked one "pick-group".
        trayPostback(callback, serverUrl, cookies, role, item, item.isSelected() ? "unpick-group" : "pick-group");
    }

    /** Picks the item, or unpicks it when it is picked already; onSelectResult. */
    public void toggleTrayItem(LoginCallback callback, String serverUrl, String cookies, FormRole role, coursetray.TrayItem item) {
        trayPostback(callback, serverUrl, cookies, role, item, item.isSelected() ? "unpick-group" : "pick-group");
    }

    private void trayPostback(final LoginCallback callback, String serverUrl, String cookies, FormRole role, final coursetray.TrayItem item, String message) {
        // target is the item's id and formkey is added only when the role has one; the returned
        // page is parsed for the new sign-up state.
        FormBody.Builder form = new FormBody.Builder().add("message", message).add("target", item.getId());
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        pageRequest(serverUrl, "/selection/postback", cookies, form.build(), (page, code) ->
                new app.chat.CoursePageParser().fetchSignUpState(new app.chat.CoursePageParser.SetDetailsListener() {
                    @Override
                    public void onDetails(boolean selected, int students, String id) {
                        callback.onSelectResult(selected, students, id);
                    }

                    @Override
                    public void onError(HashMap<String, String> errors) {
                        callback.onError(errors, 700);
                    }
                }, trayScriptArgument(page), context, item.getId()), callback::onError);
    }

    /** Whether the role may report an absence today, with today's lessons: {Lessons:[...], AbsenceAllowed}; onAllowedCheck. */
    public void requestAbsences(final DataCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/absences/allowed", cookies, null, (json, response) -> {
            final List<LessonEvent> lessons = new WilmaJsonMapper().parseObservations(listOf(json, "Lessons"));
            // A missing AbsenceAllowed counts as false.
            final boolean allowed = json.optBoolean("AbsenceAllowed", false);
            final int code = response.code();
            return () -> callback.onAllowedCheck(lessons, allowed, code);
        }, callback::onError);
    }

    /** The absence report form (heading, text, date, reasons); onReportLoaded. */
    public void refreshAbsences(final DataCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/absences/report", cookies, null, (json, response) -> {
            // Gson reads the whole reply object into Report by field names.
            final Report report = new com.google.gson.Gson().fromJson(json.toString(), Report.class);
            final int code = response.code();
            return () -> callback.onReportLoaded(report, code);
        }, callback::onError);
    }

    /** Reports the absence of the report's date with a reason; the updated report goes to onReportRefreshed. */
    public void addAbsence(final DataCallback callback, String serverUrl, String cookies, FormRole role, Report report, ChoiceItem reason, String text) {
        // reason must not be null, as getId is called on it; ReportDate goes as the text of the
        // report's value.
        FormBody.Builder form = new FormBody.Builder()
                .add("ReportDate", String.valueOf(report.getReportDate()))
                .add("ReasonId", String.valueOf(reason.getId()))
                .add("Text", text == null ? "" : text);
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        schoolRequest(serverUrl, "/absences/report", cookies, form.build(), (json, response) -> {
            final Report saved = new com.google.gson.Gson().fromJson(json.toString(), Report.class);
            final int code = response.code();
            return () -> callback.onReportRefreshed(saved, code);
        }, callback::onError);
    }

    /** The absences of a class on a day with the reasons in use: {Entries, Reasons}; onAbsenceRecord. */
    public void loadAbsences(final DataCallback callback, String serverUrl, String cookies, int classId, Date date) {
        schoolRequest(serverUrl, "/absences/class/" + classId + "?date=" + day(date), cookies, null, (json, response) -> {
            // the marks are observations as the school writes them (read by parseObservation)
            final AbsenceRecord record = new com.google.gson.GsonBuilder().registerTypeAdapter(LessonEvent.class, (com.google.gson.JsonDeserializer<LessonEvent>) (mark, type, context) -> {
                try {
                    return new WilmaJsonMapper().parseObservation(new JsonObjectWrapper(mark.toString()));
                } catch (Exception e) {
                    // Rethrown as JsonParseException, an unchecked exception, so the failure ends
                    // in enqueueJson's catch as a 700 error under "Exception".
                    throw new com.google.gson.JsonParseException(e);
                }
            }).create().fromJson(json.toString(), AbsenceRecord.class);
            final int code = response.code();
            return () -> callback.onAbsenceRecord(record, code);
        }, callback::onError);
    }

    /** Whether the role may excuse observations, with the ones it may excuse: {Observations, ExcuseAllowed}; onAllowedCheck. */
    public void checkExcuseAllowed(final DataCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/attendance/excuse/allowed", cookies, null, (json, response) -> {
            final List<LessonEvent> observations = new WilmaJsonMapper().parseObservations(listOf(json, "Observations"));
            final boolean allowed = json.optBoolean("ExcuseAllowed", false);
            final int code = response.code();
            return () -> callback.onAllowedCheck(observations, allowed, code);
        }, callback::onError);
    }

    /** The excuse reasons: {Reasons:[{Id, Caption, Selected, ExplanationAllowed, RequireText}]}; onChoicesLoaded. */
    public void getExcuseReasons(final DataCallback callback, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/attendance/excuse/reasons", cookies, null, (json, response) -> {
            final List<ChoiceItem> reasons = new com.google.gson.Gson().fromJson(listOf(json, "Reasons").toString(), listType(ChoiceItem.class));
            final int code = response.code();
            return () -> callback.onChoicesLoaded(reasons, code);
        }, callback::onError);
    }

    /** Excuses the observations with a reason and text; onExcuseSaved. */
    public void saveExcuse(final DataCallback callback, String serverUrl, String cookies, FormRole role, List<LessonEvent> observations, ChoiceItem reason, String text) {
        FormBody.Builder form = new FormBody.Builder();
        // One id field per observation, then the reason, the text and the form key.
        for (LessonEvent observation : observations) {
            form.add("id", String.valueOf(observation.getId()));
        }
        form.add("ReasonId", String.valueOf(reason.getId())).add("Text", text == null ? "" : text);
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        schoolRequest(serverUrl, "/attendance/excuse", cookies, form.build(), (json, response) -> {
            final int code = response.code();
            return () -> callback.onExcuseSaved(code);
        }, callback::onError);
    }

    // ---------------------------------------------------------------- signed backend requests

    /**
     * First step of every signed backend request: asks the backend for a one-time token and
     * passes it to step.onResponse (the steps sign over it with the time NtpTimeTask fetches);
     * failures go to step.onError with the error map.
     */
    public void sendToken(final RequestCallback step) {
        final Request request;
        try {
            // Only IllegalArgumentException is caught, since getBaseUrl never returns null and
            // only a malformed address can fail here.
            request = new Request.Builder().url(getBaseUrl() + "/token").build();
        } catch (IllegalArgumentException e) {
            main.post(() -> step.onError(exceptionErrors(e), 700));
            return;
        }
        http.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                final HashMap<String, String> errors = exceptionErrors(e);
                main.post(() -> step.onError(errors, 700));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                final int code = response.code();
                try (ResponseBody body = response.body()) {
                    // A null body is read as "", which isJson rejects.
                    String text = body != null ? body.string() : "";
                    if (!isJson(text)) {
                        final HashMap<String, String> errors = new HashMap<>();
                        errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + text);
                        main.post(() -> step.onError(errors, 700));
                        return;
                    }
                    // A JSON array passes isJson but fails in this constructor, ending in the
                    // catch as a 700 JSONException.
                    JSONObject json = new JSONObject(text);
                    // A successful reply without token is still an error, with its own status, for
                    // example 200.
                    if (!response.isSuccessful() || !json.has("token")) {
                        final HashMap<String, String> errors = new HashMap<>();
                        fillErrors(json, errors);
                        main.post(() -> step.onError(errors, code));
                        return;
                    }
                    final String token = json.getString("token");
                    // The token and status go to the step on the main thread; the step decides
                    // what to sign over it.
                    main.post(() -> step.onResponse(token, code));
                } catch (Exception e) {
                    final HashMap<String, String> errors = exceptionErrors(e);
                    main.post(() -> step.onError(errors, 700));
                }
            }
        });
    }

    /** Marks every message of the role read on the backend (a signed server-and-session post). */
    public void markAllMessagesRead(ReadMarkCallbacks callback, String serverUrl, String session, FormRole role) {
        // The path is relative; the step adds it to the backend address.
        sendToken(new SignedRequest(this, callback, serverUrl, session, role, newEndpoint(), "messages/read"));
    }

    /** Sends this installation's push id for the session (result: onMessageSent(int) or onError). */
    public void sendPushToken(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        // Here the path is a full push address, unlike the relative backend paths of the other
        // steps.
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), getPushUrl() + "/push/token"));
    }

    /** Registers this device for the session's notifications (result: onMessageSent(int) or onError). */
    public void registerDevice(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), getPushUrl() + "/push/register"));
    }

    /** Subscribes the session's messages to push notifications (result: onMessageSent(int) or onError). */
    public void subscribeMessages(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), getPushUrl() + "/push/subscribe"));
    }

    /** Ends the push subscription of the session's messages (result: onMessageSent(int) or onError). */
    public void unsubscribeMessages(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), getPushUrl() + "/push/unsubscribe"));
    }

    /** Brings the device's registration up to date again (result: onMessageSent(int) or onError). */
    public void syncDevice(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        // The same arguments as the other push calls but a WilmaSessionRetryStep, sent to
        // /push/sync.
        sendToken(new WilmaSessionRetryStep(this, listener, serverUrl, session, iid, role, newEndpoint(), getPushUrl() + "/push/sync"));
    }

    // ---------------------------------------------------------------- ratings (signed backend requests)

    /** The backend path of a rating action for a provider ("ratings/aroma/add"). */
    static String ratingPath(String provider, String action) {
        // Example: ("x", "like") gives "ratings/x/like"; neither part is encoded.
        return "ratings/" + provider + "/" + action;
    }

    /** Rates an Aivomenu meal (tableID = the menu's Identifier); result: onRatingAdded. */
    public void createRating(ApiCallback callback, String serverUrl, String session, FormRole role, app.menu.model.MenuItem2 meal, Menu2 menu, int rating, String content, String provider) {
        sendToken(new RatingRequest(this, callback, serverUrl, session, rating, menu, content, meal, role, newEndpoint(), ratingPath(provider, "add")));
    }

    /** Rates a Jamix meal of a kitchen's day; result: onRatingAdded. */
    public void createRating(ApiCallback callback, String serverUrl, String session, FormRole role, food.model.MenuDay meal, food.model.MenuInfo menu, int rating, String content, String provider) {
        sendToken(new KitchenRatingRequest(this, callback, serverUrl, session, rating, menu, content, meal, role, newEndpoint(), ratingPath(provider, "add")));
    }

    /** Rates an Aroma/Aromi meal of a menu (aromiURL = the provider's store the caller passes); result: onRatingAdded. */
    public void postRating(ApiCallback callback, String serverUrl, String session, FormRole role, app.menu3.Meal meal, app.menu3.Menu2 menu, int rating, String content, String aromiUrl, String provider) {
        sendToken(new MealRatingRequest(this, callback, serverUrl, session, rating, menu, content, aromiUrl, meal, role, newEndpoint(), ratingPath(provider, "add")));
    }

    /** Rates a DFJ / Aroma v2 meal of a venue; result: onRatingAdded. */
    public void addRating(ApiCallback callback, String serverUrl, String session, FormRole role, app.menu4.MealPlan meal, app.menu4.MediaLink media, app.menu4.NamedItem venue, int rating, String content, String provider) {
        sendToken(new RatingCallback(this, callback, serverUrl, session, rating, media, content, meal, venue, role, newEndpoint(), ratingPath(provider, "add")));
    }

    /**
     * Rates an Amica set menu of a restaurant: restaurantId and mealID (the set menu's signature
     * the caller computed), rating, content (Base64); the reply's review comes to onRatingAdded.
     */
    public void addRating(final ApiCallback callback, String serverUrl, String session, FormRole role, app.model.menu.RestaurantHolder restaurant, String mealId, int rating, String content, String provider) {
        // Unlike the other ratings this builds its own signed post. content is Base64 with DEFAULT
        // flags, which break lines and end with a line break, unlike the NO_WRAP used elsewhere;
        // the reply's review object is read with ratingGson's date format.
        signedPost(ratingPath(provider, "add"), serverUrl, session, role, (json, code) -> {
            MealRating added = ratingGson().fromJson(json.getJSONObject("review").toString(), MealRating.class);
            callback.onRatingAdded(added, code);
        }, callback::onError,
                "restaurantId", String.valueOf(restaurant.getRestaurant().getId()),
                "mealID", mealId,
                "rating", String.valueOf(rating),
                "content", Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
    }

    /** Changes the stars and text of a rating (ratingID); result: onRatingUpdated. */
    public void updateRating(ApiCallback callback, String serverUrl, String session, FormRole role, MealRating mealRating, int rating, String content, String provider) {
        sendToken(new RatingRequest2(this, callback, serverUrl, session, rating, content, mealRating, role, newEndpoint(), ratingPath(provider, "update")));
    }

    /** The same request as updateRating (the Aroma, Aivomenu and DFJ screens call it so). */
    public void editRating(ApiCallback callback, String serverUrl, String session, FormRole role, MealRating mealRating, int rating, String content, String provider) {
        updateRating(callback, serverUrl, session, role, mealRating, rating, content, provider);
    }

    /** Deletes a rating (ratingID); result: onRatingDeleted. */
    public void deleteRating(ApiCallback callback, String serverUrl, String session, FormRole role, MealRating rating, String provider) {
        // Sent through UnsignedRequest, a different step class from the one likeReview uses.
        sendToken(new UnsignedRequest(this, callback, serverUrl, session, rating, role, newEndpoint(), ratingPath(provider, "delete")));
    }

    /** deleteRating for the screens that pass the role's form key alone. */
    public void deleteRating(ApiCallback callback, String serverUrl, String session, String formKey, MealRating rating, String provider) {
        // A FormRole is made from the key alone for these screens.
        deleteRating(callback, serverUrl, session, new FormRole(formKey), rating, provider);
    }

    /** Likes another user's rating (ratingID); result: onSuccess. */
    public void likeReview(ApiCallback callback, String serverUrl, String session, FormRole role, MealRating rating, String provider) {
        sendToken(new SignedRatingRequest(this, callback, serverUrl, session, rating, role, newEndpoint(), ratingPath(provider, "like")));
    }

    /** Gson for the backend's replies (its dates are "yyyy-MM-dd HH:mm:ss"). */
    static com.google.gson.Gson ratingGson() {
        // A new Gson on each call; dates are parsed in the device's time zone.
        return new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    /** What a signed backend request does with the reply's JSON object (on the main thread; an exception comes to errors with 700). */
    interface SignedReply {
        void handle(JSONObject json, int code) throws Exception;
    }

    /** What a backend or provider request does with the reply's JSON object (on a worker thread); returns what to run on the main thread. */
    interface JsonResult {
        Runnable handle(JSONObject json, int code) throws Exception;
    }

    /** A SignedReply run on the main thread, its exceptions reported to errors with 700. */
    static JsonResult onMain(final SignedReply reply, final ErrorSink errors) {
        // The worker part only returns the Runnable, so the handler and any exception it throws
        // run on the main thread.
        return (json, code) -> () -> {
            try {
                reply.handle(json, code);
            } catch (Exception e) {
                errors.onError(exceptionErrors(e), 700);
            }
        };
    }

    /**
     * A signed backend form post: token (sendToken), then the time (NtpTimeTask), then the form
     * wilmaserver, wilmasession and the given name/value pairs, signed with ApiSigner over the
     * role's form key and the token, with apikey last; POSTs it with postToBackend. A JSON
     * object reply of a successful status goes to reply (a JSON array comes as {"items":[...]}),
     * anything else to errors as in schoolRequest.
     */
    void signedPost(final String path, final String serverUrl, final String session, final FormRole role,
                    final SignedReply reply, final ErrorSink errors, final String... fields) {
        // The token arrives on the main thread; the time callback then builds and signs the form.
        sendToken(new RequestCallback() {
            @Override
            public void onError(HashMap<String, String> map, int code) {
                errors.onError(map, code);
            }

            @Override
            public void onResponse(final String token, int code) {
                new app.sync.NtpTimeTask(new app.sync.ApiSigner.TimeCallback() {
                    @Override
                    public void onError(Exception e) {
                        errors.onError(exceptionErrors(e), 700);
                    }

                    @Override
                    public void onTime(Date date) {
                        FormBody.Builder form = new FormBody.Builder()
                                .add("wilmaserver", serverUrl == null ? "" : serverUrl)
                                .add("wilmasession", session == null ? "" : session);
                        // Pairs as in parentSignedPost: an odd last name is dropped and a null
                        // value is sent as "".
                        for (int i = 0; i + 1 < fields.length; i += 2) {
                            form.add(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
                        }
                        // A missing role or form key signs with "" as the key.
                        String formKey = role == null || role.getFormKey() == null ? "" : role.getFormKey();
                        // signRequest gets the form without apikey; the field is then added and
                        // the form built again for the post.
                        form.add("apikey", new app.sync.ApiSigner().signRequest(date, formKey, session, serverUrl, token, form.build()));
                        postToBackend(path, form.build(), reply, errors);
                    }
                }).execute();
            }
        });
    }

    /** Posts form to getBaseUrl()/path, or getPushUrl()/path for a push/ path; the JSON reply goes to reply (see jsonRequest). */
    private void postToBackend(String path, FormBody form, final SignedReply reply, final ErrorSink errors) {
        // Example: "push/tokens/add" goes to getPushUrl() + "/push/tokens/add", "keys/add" to
        // getBaseUrl() + "/keys/add".
        jsonRequest((path.startsWith("push/") ? getPushUrl() : getBaseUrl()) + "/" + path, form, onMain(reply, errors), errors);
    }

    /**
     * GETs url (POSTs form when it is not null), reads the JSON reply off the main thread and
     * hands reply's result to the main thread; a JSON array reply comes as {"items":[...]}.
     * Errors as in schoolRequest.
     */
    void jsonRequest(String url, FormBody form, final JsonResult reply, final ErrorSink errors) {
        final Request request;
        try {
            // A null form means a GET; a bad url throws here and is reported as 700.
            Request.Builder builder = new Request.Builder().url(url);
            if (form != null) {
                builder.post(form);
            }
            request = builder.build();
        } catch (IllegalArgumentException | NullPointerException e) {
            deliverError(errors, exceptionErrors(e), 700);
            return;
        }
        // Only the status is passed on, so JsonResult handlers never see the OkHttp response.
        sendForJson(request, (json, response) -> reply.handle(json, response.code()), errors);
    }

    // ---------------------------------------------------------------- lunch menus

    /** Amica menu service address used until a preference (amicaUrlKey) sets another. */
    static final String DEFAULT_AMICA_URL = "https://amica.example";
    /** Jamix menu service address used until a preference (jamixUrlKey) sets another. */
    static final String DEFAULT_JAMIX_URL = "https://jamix.example";
    /** Aivomenu address (the host of menu/MenuUrls) used until a preference (aivomenuUrlKey) sets another. */
    static final String DEFAULT_AIVOMENU_URL = "http://menu.aivo.se";
    public static final String amicaUrlKey = "amica_url";
    public static final String jamixUrlKey = "jamix_url";
    public static final String aivomenuUrlKey = "aivomenu_url";

    /** The Aivomenu address (aivomenuUrlKey, else its default) for menu/MenuUrls, which has no context. */
    public static String aivomenuUrl() {
        // Static for callers without a context; before getInstance has run the default is
        // returned.
        WilmaClient2 client = instance;
        return client == null ? DEFAULT_AIVOMENU_URL : client.serviceUrl(aivomenuUrlKey, DEFAULT_AIVOMENU_URL);
    }

    /** An outside service's address: the preference key's value, else def; without trailing slash. */
    String serviceUrl(String key, String def) {
        // Same trimming as getBaseUrl; a value of spaces only counts as unset.
        String url = store.getPreferences().getString(key, "");
        if (url == null || url.trim().isEmpty()) {
            url = def;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** base + path + the query of name/value pairs (values URL-encoded, null ones left out). */
    static String withQuery(String base, String path, String... query) {
        // HttpUrl.parse returns null for text it can't read or a scheme other than http and https,
        // which becomes IllegalArgumentException here.
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(base + path);
        if (parsed == null) {
            throw new IllegalArgumentException("Bad URL: " + base + path);
        }
        okhttp3.HttpUrl.Builder url = parsed.newBuilder();
        for (int i = 0; i + 1 < query.length; i += 2) {
            // Example: ("q", "a b", "format", null) gives ?q=a%20b; null values are left out and
            // an odd last name is ignored.
            if (query[i + 1] != null) {
                url.addQueryParameter(query[i], query[i + 1]);
            }
        }
        return url.build().toString();
    }

    /** GETs a backend ratings table (ratings/{provider}?query) and gives the FoodTable to onFoodTableLoaded. */
    private void ratingTable(final ApiCallback callback, String provider, String... query) {
        final String url;
        try {
            // Example: provider "x" with ("tableID", "7") gives getBaseUrl() +
            // "/ratings/x/table?tableID=7".
            url = withQuery(getBaseUrl(), "/" + ratingPath(provider, "table"), query);
        } catch (IllegalArgumentException e) {
            deliverError(callback::onError, exceptionErrors(e), 700);
            return;
        }
        jsonRequest(url, null, (json, code) -> {
            // Parsed with ratingGson on the OkHttp thread; only the listener call is posted.
            final FoodTable table = ratingGson().fromJson(json.toString(), FoodTable.class);
            return () -> callback.onFoodTableLoaded(table, code);
        }, callback::onError);
    }

    /** The ratings of a Jamix kitchen's meals (customerId, kitchenId). */
    public void loadFoodTable(ApiCallback callback, food.model.MenuInfo config, String provider) {
        ratingTable(callback, provider,
                "customerId", config.getJamixCustomer() == null ? null : config.getJamixCustomer().getCustomerId(),
                "kitchenId", config.getJamixKitchen() == null ? null : String.valueOf(config.getJamixKitchen().getKitchenId()));
    }

    /** The ratings of an Aroma/Aromi restaurant's meals (tableID = restaurant id, aromiURL). */
    public void loadFoodTable(ApiCallback callback, String restaurantId, String aromiUrl, String provider) {
        ratingTable(callback, provider, "tableID", restaurantId, "aromiURL", aromiUrl);
    }

    /** The ratings of an Amica restaurant's set menus (restaurantId). */
    public void fetchMenus(ApiCallback callback, app.model.menu.RestaurantHolder restaurant, String provider) {
        ratingTable(callback, provider, "restaurantId",
                restaurant.getRestaurant() == null ? null : String.valueOf(restaurant.getRestaurant().getId()));
    }

    /** The ratings of a DFJ / Aroma v2 venue's meals (menu = the venue's menu URL, id = the Aroma v2 venue). */
    public void loadMenu(ApiCallback callback, app.menu4.MediaLink media, app.menu4.NamedItem venue, String provider) {
        ratingTable(callback, provider, "menu", media == null ? null : media.getUrl(), "id", venue == null ? null : venue.getId());
    }

    /**
     * An Aivomenu menu with its ratings: the backend answers {ratings, menu} for the menu's
     * Identifier (tableID), the menu as Aivomenu gives it.
     */
    public void fetchMenu(ApiCallback callback, String identifier) {
        // The provider is fixed, so only the identifier varies.
        ratingTable(callback, "aivomenu", "tableID", identifier);
    }

    /** A menu provider's JSON at url, read with Gson into type (a list reply is read from its items). */
    private <T> void providerGet(String url, final java.lang.reflect.Type type, final Parsed<T> done, ErrorSink errors) {
        jsonRequest(url, null, (json, code) -> {
            // Undoes enqueueJson's wrapping: {"items":[...]} with no other key gives the array,
            // while an object that has items and other keys stays whole.
            Object value = json.has("items") && json.length() == 1 ? json.get("items") : json;
            T parsed = new com.google.gson.Gson().fromJson(value.toString(), type);
            return done.handle(parsed, code);
        }, errors);
    }

    /** What a provider request does with the parsed reply and its status (on a worker thread); returns what to run on the main thread. */
    interface Parsed<T> {
        Runnable handle(T value, int code);
    }

    /** Runs a provider GET, reporting a bad address to errors like a failed request. */
    private <T> void providerGet(final java.util.concurrent.Callable<String> url, java.lang.reflect.Type type, Parsed<T> done, ErrorSink errors) {
        final String address;
        try {
            // The address is built on the caller's thread inside the try, so a bad preference
            // value or an encoding failure reaches errors as 700 instead of being thrown.
            address = url.call();
        } catch (Exception e) {
            deliverError(errors, exceptionErrors(e), 700);
            return;
        }
        providerGet(address, type, done, errors);
    }

    /** Amica: the restaurants ([{Restaurant:{Id,Name,Address,LunchServiceName,...}}]) for the setup list. */
    public void fetchFoodTypes(final FoodCallback callback) {
        // Errors go to onCredentialsRequired, the only error method of FoodCallback.
        this.<List<app.model.menu.RestaurantHolder>>providerGet(() -> serviceUrl(amicaUrlKey, DEFAULT_AMICA_URL) + "/restaurants",
                new com.google.gson.reflect.TypeToken<List<app.model.menu.RestaurantHolder>>() { }.getType(),
                (list, code) -> () -> callback.onFoodsLoaded(list, code), callback::onCredentialsRequired);
    }

    /** Amica: the week's menus of a restaurant from date on (LunchMenuWeek). */
    public void fetchMenusForDate(final MenusCallback callback, final app.model.menu.RestaurantHolder restaurant, final Date date) {
        this.<LunchMenuWeek>providerGet(() -> withQuery(serviceUrl(amicaUrlKey, DEFAULT_AMICA_URL), "/menus",
                        "restaurantId", String.valueOf(restaurant.getRestaurant().getId()),
                        "date", new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date)),
                LunchMenuWeek.class, (week, code) -> () -> callback.onLessonsLoaded(week, code), callback::onError);
    }

    /** Amica: a recipe with its ingredients (by RecipeId). */
    public void loadIngredients(final WilmaCallback callback, final app.menus.Recipe recipe) {
        this.<Recipe>providerGet(() -> withQuery(serviceUrl(amicaUrlKey, DEFAULT_AMICA_URL), "/recipes",
                        "id", String.valueOf(recipe.getRecipeId())),
                Recipe.class, (loaded, code) -> () -> callback.onRecipeLoaded(loaded, code), callback::onError);
    }

    /** Jamix: the customers with their kitchens, for the setup list. */
    public void fetchMenuList(final MenuLoaderListener listener) {
        this.<List<Customer>>providerGet(() -> serviceUrl(jamixUrlKey, DEFAULT_JAMIX_URL) + "/customers",
                new com.google.gson.reflect.TypeToken<List<Customer>>() { }.getType(),
                (customers, code) -> () -> listener.onMenusLoaded(customers, code), listener::onError);
    }

    /** Jamix: a kitchen with its menu types and menus (days from..to when given) to onMenuSelected. */
    public void loadKitchenMenus(final Customer customer, final Kitchen kitchen, final Date from, final Date to, final MenuLoaderListener listener) {
        // Used only inside the address callable, which providerGet calls at once on this thread,
        // so the formatter is never shared between threads.
        final java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        // normalizeDomain keeps the customer id a single path segment; example: "a/b" becomes
        // "a%2Fb".
        this.<List<Customer>>providerGet(() -> withQuery(serviceUrl(jamixUrlKey, DEFAULT_JAMIX_URL),
                        "/menus/" + normalizeDomain(customer.getCustomerId()) + "/" + kitchen.getKitchenId(),
                        "date", from == null ? null : day.format(from), "date2", to == null ? null : day.format(to)),
                new com.google.gson.reflect.TypeToken<List<Customer>>() { }.getType(),
                (customers, code) -> {
                    Kitchen found = null;
                    for (Customer c : customers) {
                        // A customer without kitchens is skipped; only the first kitchen with the
                        // wanted id is kept, linked back to its customer.
                        for (Kitchen k : c.getKitchens() == null ? java.util.Collections.<Kitchen>emptyList() : c.getKitchens()) {
                            if (found == null && k.getKitchenId() == kitchen.getKitchenId()) {
                                k.setCustomer(c);
                                found = k;
                            }
                        }
                    }
                    if (found == null) {
                        final HashMap<String, String> errors = new HashMap<>();
                        errors.put("Exception", "No kitchen " + kitchen.getKitchenId() + " in the reply");
                        // 404 is set by the app here, not taken from the reply, whose status is a
                        // success.
                        return () -> listener.onError(errors, 404);
                    }
                    final Kitchen result = found;
                    return () -> listener.onMenuSelected(result, code);
                }, listener::onError);
    }

    /** loadKitchenMenus without a date range (the service's current menus). */
    public void loadKitchenMenus(Customer customer, Kitchen kitchen, MenuLoaderListener listener) {
        loadKitchenMenus(customer, kitchen, null, null, listener);
    }

    /** Aivomenu: the regions and municipalities (GisData) to pick a menu from. */
    public void loadProviders(final ProviderLoaderListener listener) {
        this.<GisData>providerGet(() -> serviceUrl(aivomenuUrlKey, DEFAULT_AIVOMENU_URL) + "/gisdata",
                GisData.class, (data, code) -> () -> listener.onGisDataLoaded(data, code), listener::onError);
    }

    /** Aivomenu: the menus of the chosen municipality. */
    public void fetchMenuData(final app.menu.model.LocationPath location, final ProviderLoaderListener listener) {
        this.<List<Menu2>>providerGet(() -> withQuery(serviceUrl(aivomenuUrlKey, DEFAULT_AIVOMENU_URL), "/menus",
                        "region", location.getRegion() == null ? null : location.getRegion().getCode(),
                        "municipality", location.getMunicipality() == null ? null : location.getMunicipality().getCode()),
                new com.google.gson.reflect.TypeToken<List<Menu2>>() { }.getType(),
                (menus, code) -> () -> listener.onMenusLoaded(menus, code), listener::onError);
    }

    /** The backend's lunch-menu provider list ({providers, dfjProviders}). */
    public void loadProviders(final ProviderListCallback callback) {
        // A GET; Gson reads the whole reply object into ProviderList.
        jsonRequest(getBaseUrl() + "/providers", null, (json, code) -> {
            final ProviderList list = new com.google.gson.Gson().fromJson(json.toString(), ProviderList.class);
            return () -> callback.onProviderListLoaded(list, code);
        }, callback::onError);
    }

    // ---------------------------------------------------------------- feature requests (signed backend requests)

    /** Feature requests as the backend lists them ({requests:[...]}, or a bare array). */
    private static List<model.Message2> featureRequests(JSONObject json) throws JSONException {
        // A reply with neither requests nor items gives an empty list rather than an error.
        JSONArray items = json.has("requests") ? json.getJSONArray("requests") : json.optJSONArray("items");
        return ratingGson().fromJson(items == null ? "[]" : items.toString(),
                new com.google.gson.reflect.TypeToken<List<model.Message2>>() { }.getType());
    }

    /** One feature request of a reply ({request:{...}}, or the reply itself). */
    private static model.Message2 featureRequest(JSONObject json) throws JSONException {
        JSONObject item = json.has("request") ? json.getJSONObject("request") : json;
        return ratingGson().fromJson(item.toString(), model.Message2.class);
    }

    /** The user's own feature requests; result: onRequestsLoaded. */
    public void fetchFeatureRequests(final FeatureRequestListener listener, app.model2.ChildProfile user) {
        // Signed with the profile's school server address, cookies and form key; errors go to
        // onSessionError.
        signedPost("features/list", user.getWilmaServerUrl(), user.getCookies(), user.toFormRole(), (json, code) -> {
            listener.onRequestsLoaded(featureRequests(json), code);
        }, listener::onSessionError);
    }

    /** Sends a new feature request (content); result: onRequestCreated. */
    public void sendFeatureRequest(final FeatureRequestListener listener, app.model2.ChildProfile user, String content) {
        signedPost("features/add", user.getWilmaServerUrl(), user.getCookies(), user.toFormRole(), (json, code) -> {
            listener.onRequestCreated(featureRequest(json), code);
        }, listener::onSessionError, "content", content);
    }

    /** Changes the text of a feature request (id, content); result: onRequestSaved. */
    public void updateFeatureRequest(final FeatureRequestListener listener, app.model2.ChildProfile user, model.Message2 request, String content) {
        signedPost("features/update", user.getWilmaServerUrl(), user.getCookies(), user.toFormRole(), (json, code) -> {
            listener.onRequestSaved(featureRequest(json), code);
        }, listener::onSessionError, "id", request.getId(), "content", content);
    }

    /** Deletes a feature request (id); result: onRequestDeleted. */
    public void deleteFeatureRequest(final FeatureRequestListener listener, app.model2.ChildProfile user, model.Message2 request) {
        signedPost("features/delete", user.getWilmaServerUrl(), user.getCookies(), user.toFormRole(),
                (json, code) -> listener.onRequestDeleted(code), listener::onSessionError, "id", request.getId());
    }

    // ---------------------------------------------------------------- geocoder and weather

    /** Geocoder (Nominatim-style search) address used until a preference (geocoderUrlKey) sets another. */
    static final String DEFAULT_GEOCODER_URL = "https://geocoder.example";
    /** Weather service address used until a preference (weatherUrlKey) sets another. */
    static final String DEFAULT_WEATHER_URL = "https://weather.example";
    public static final String geocoderUrlKey = "geocoder_url";
    public static final String weatherUrlKey = "weather_url";

    /** Places matching name (GeoPlace list, best first). */
    public void searchPlaces(final String name, final SearchListener listener) {
        // format=json is always sent; a null name leaves q out of the query.
        this.<List<GeoPlace>>providerGet(() -> withQuery(serviceUrl(geocoderUrlKey, DEFAULT_GEOCODER_URL), "/search",
                        "q", name, "format", "json"),
                new com.google.gson.reflect.TypeToken<List<GeoPlace>>() { }.getType(),
                (places, code) -> () -> listener.onResults(places, code), listener::onError);
    }

    /** The current forecast at lat, lon ({condition, precipitation, temperature, snowing}). */
    public void getForecast(final String lat, final String lon, final ForecastCallback callback) {
        this.<Forecast>providerGet(() -> withQuery(serviceUrl(weatherUrlKey, DEFAULT_WEATHER_URL), "/forecast",
                        "lat", lat, "lon", lon),
                Forecast.class, (forecast, code) -> () -> callback.onSuccess(forecast, code), callback::onError);
    }

    // ---------------------------------------------------------------- year in review ("Wrapped")

    /** The client, as the Wrapped screen asks for it. */
    public static WilmaClient2 getApiInstance(Context context) {
        // Only another name for getInstance; it returns the same singleton.
        return getInstance(context);
    }

    /**
     * The session's year-in-review configuration from the backend (signed): LoadingState
     * {loading, clickable, loaded, available, baseUrl} to onLoadingStateChanged.
     */
    public void login(final ReviewListener listener, String serverUrl, String session, FormRole role) {
        signedPost("wrapped/config", serverUrl, session, role, (json, code) -> {
            listener.onLoadingStateChanged(new com.google.gson.Gson().fromJson(json.toString(), LoadingState.class));
        }, listener::onError);
    }

    /** The year-in-review items ([{video, image}], paths relative to baseUrl) at baseUrl/items. */
    public void requestWrapped(final ReviewListener listener, final String baseUrl) {
        this.<List<HomeNotice>>providerGet(() -> {
                    // Trailing slashes are stripped before "/items" is added; a null baseUrl
                    // throws inside the callable and comes to onError as 700.
                    String base = baseUrl.trim();
                    while (base.endsWith("/")) {
                        base = base.substring(0, base.length() - 1);
                    }
                    return base + "/items";
                },
                new com.google.gson.reflect.TypeToken<List<HomeNotice>>() { }.getType(),
                (items, code) -> () -> listener.onNoticesLoaded(items), listener::onError);
    }

    /**
     * The public key (PEM) that a browser signing in through the login tunnel has published on the
     * backend: GET getBaseUrl()/browser/publickey -> {publicKey}; the session handed to the browser
     * is encrypted with it. onEncryptedDataReady(pem or null, code).
     */
    public void requestPublicKey(final PublicKeyCallback callback) {
        jsonRequest(getBaseUrl() + "/browser/publickey", null, (json, code) -> {
            // isNull is true for a missing key and for a JSON null, so both give a null key to the
            // callback.
            final String pem = json.isNull("publicKey") ? null : json.optString("publicKey", null);
            return () -> callback.onEncryptedDataReady(pem, code);
        }, callback::onError);
    }

    // ---------------------------------------------------------------- event participation

    /**
     * Joins, leaves or declines a school event on the school server (EventID, action, count,
     * formkey); the server's answer closes the dialog through onCancelled(code), errors come to
     * onLoginFailed.
     */
    public void sendEventParticipation(final SignInListener listener, String serverUrl, String cookies, app.model2.CalendarEvent event, FormRole role, int turnout, app.requests.ActionType type) {
        // type.getValue() goes as action and turnout as count; formkey is added only when the role
        // has one.
        FormBody.Builder form = new FormBody.Builder()
                .add("EventID", String.valueOf(event.getEventId()))
                .add("action", type.getValue())
                .add("count", String.valueOf(turnout))
                .add("format", "json");
        if (role != null && role.getFormKey() != null) {
            form.add("formkey", role.getFormKey());
        }
        schoolRequest(serverUrl, "/events/participate", cookies, form.build(), (json, response) -> {
            final int code = response.code();
            return () -> listener.onCancelled(code);
        }, listener::onLoginFailed);
    }

    // ---------------------------------------------------------------- signed attachment upload (message reply / compose)

    /**
     * Uploads local files to the backend's attachment store as one signed multipart POST
     * (wilmaserver, wilmasession, apikey = the TokenSigner signature over session, server, hour and
     * the token from requestUploadKey, then one part "file[i]" per file). Bytes written go to
     * uploadProgress (on the main thread); the stored files go to onFilesLoaded, failures to onError.
     */
    public void sendAttachments(final DataListener listener, List<java.io.File> files, String serverUrl, String signature, String session, progress.MainThreadProgressListener uploadProgress) {
        Request request;
        try {
            // The body is built before the request, so an unreadable file fails here and nothing
            // is sent.
            request = new Request.Builder().url(getBaseUrl() + "/v3/attachments/upload")
                    .post(signedFilesBody(files, serverUrl, signature, session, uploadProgress)).build();
        } catch (IOException | IllegalArgumentException e) {
            deliverError(listener::onError, exceptionErrors(e), 700);
            return;
        }
        sendForJson(request, (json, response) -> {
            final List<FileInfo> stored = new WilmaJsonMapper().parseAttachments(json.getJsonArray("items"));
            final int code = response.code();
            return () -> listener.onFilesLoaded(stored, code);
        }, listener::onError);
    }

    /**
     * The signed multipart body of an attachment upload: wilmaserver, wilmasession, apikey, then one
     * part "file[i]" per file; bytes written go to uploadProgress when it is given. A file that
     * can't be read fails with an IOException.
     */
    private RequestBody signedFilesBody(List<java.io.File> files, String serverUrl, String signature, String session, progress.MainThreadProgressListener uploadProgress) throws IOException {
        // Text parts come first, then the files as "file[0]", "file[1]" and so on, in list order.
        okhttp3.MultipartBody.Builder body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("wilmaserver", serverUrl == null ? "" : serverUrl)
                .addFormDataPart("wilmasession", session == null ? "" : session)
                .addFormDataPart("apikey", signature == null ? "" : signature);
        // A null list adds no files; an entry that is null, missing or a folder throws
        // IOException.
        for (int i = 0; files != null && i < files.size(); i++) {
            java.io.File file = files.get(i);
            if (file == null || !file.isFile()) {
                throw new IOException("Can't read " + file);
            }
            // The type is guessed from the file name's extension, else application/octet-stream is
            // used.
            String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
            body.addFormDataPart("file[" + i + "]", file.getName(),
                    RequestBody.create(okhttp3.MediaType.parse(mime != null ? mime : "application/octet-stream"), file));
        }
        RequestBody sent = body.build();
        // Wrapped in ProgressBodies only when a listener is given; otherwise the body goes as
        // built.
        return uploadProgress != null ? progress.ProgressBodies.wrap(sent, uploadProgress) : sent;
    }

    /** The compose screen's name for sendAttachments. */
    public void upload(DataListener listener, List<java.io.File> files, String serverUrl, String signature, String session, progress.MainThreadProgressListener progress) {
        sendAttachments(listener, files, serverUrl, signature, session, progress);
    }

    /**
     * A homework attachment's upload: the same signed multipart POST as sendAttachments, sent on an
     * OkHttp client of its own, which is returned so the row can cancel it (dispatcher().cancelAll()).
     * The stored files go to onAttachmentsLoaded, failures to onError; a cancelled upload reports nothing.
     */
    public OkHttpClient uploadFiles(final HomeworkCallback callback, List<java.io.File> files, String serverUrl, String signature, String session, progress.MainThreadProgressListener uploadProgress) {
        // A new Dispatcher makes cancelAll on the returned client reach only this upload;
        // newBuilder keeps http's pool and timeouts.
        final OkHttpClient own = http.newBuilder().dispatcher(new okhttp3.Dispatcher()).build();
        Request request;
        try {
            request = new Request.Builder().url(getBaseUrl() + "/v3/attachments/upload")
                    .post(signedFilesBody(files, serverUrl, signature, session, uploadProgress)).build();
        } catch (IOException | IllegalArgumentException e) {
            deliverError(callback::onError, exceptionErrors(e), 700);
            // Returned even after an early failure, so the caller always has a client to cancel.
            return own;
        }
        final okhttp3.Call call = own.newCall(request);
        enqueueJson(call, (json, response) -> {
            final List<FileInfo> stored = new WilmaJsonMapper().parseAttachments(json.getJsonArray("items"));
            final int code = response.code();
            return () -> callback.onAttachmentsLoaded(stored, code);
        }, (errors, code) -> {
            // A cancelled call still fails with an IOException; it is dropped here, so cancelling
            // reports nothing.
            if (!call.isCanceled()) {
                callback.onError(errors, code);
            }
        });
        return own;
    }

    // ---------------------------------------------------------------- services

    /**
     * Builds the Retrofit services of the calls. With an OkHttp client the service talks to the
     * backend (paths are resolved against getBaseUrl(); a full URL is used as it is).
     */
    public class ServiceFactory {
        /**
         * The base address is read when the service is built; a later preference change needs a
         * new service.
         */
        public <T> T create(Class<T> service, OkHttpClient httpClient) {
            return new Retrofit.Builder()
                    .baseUrl(withSlash(getBaseUrl()))
                    .client(httpClient)
                    .callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(service);
        }

        public <T> T create(Class<T> service, String baseUrl) {
            // Goes through getRetrofit, so the shared client is used, not a client of the
            // caller's.
            return getRetrofit(baseUrl).create(service);
        }
    }

    /** Form posts to the school server and the backend. */
    public interface WilmaService {
        @POST
        Call<ResponseBody> post(@Url String path, @Body RequestBody body);

        @GET
        Call<ResponseBody> get(@Url String path);
    }

    /** Aromi provider: the restaurants of a store and a menu's period. */
    public interface MenuService {
        /**
         * The relative paths resolve under the base address given when the service is created.
         */
        @GET("restaurants")
        Call<RestaurantMenus> getRestaurantMenus(@Query("store") String store);

        @GET("menuperiod")
        Call<MenuPeriod> getMenuPeriod(@Query("store") String store, @Query("menu") String menuId);
    }

    /** Aromi provider setup: the restaurants of a store. */
    public interface FoodApi {
        @GET("restaurants")
        Call<RestaurantMenus> getMenus(@Query("store") String store);
    }

    /** DFJ / Aroma v2 menus, at the venue's own URL. */
    public interface FoodService {
        /**
         * Both calls take the full address of the venue; getAromaMenu adds the id as a query.
         */
        @GET
        Call<MenuResponse> getAromaMenu(@Url String url, @Query("id") String id);

        @GET
        Call<MenuResponse> getDfjMenu(@Url String url);
    }

    /** DFJ / Aroma v2 setup: the venue's menu list. */
    public interface FoodMenuApi {
        @GET
        Call<FoodMenuResponse> getFoodMenu(@Url String url);
    }

    // ---------------------------------------------------------------- callbacks

    public interface RequestCallback {
        void onError(HashMap<String, String> errors, int code);

        /**
         * sendToken calls it with the backend token and the reply's status, on the main thread.
         */
        void onResponse(String value, int code);
    }

    public interface PublicKeyCallback {
        void onError(HashMap<String, String> errors, int code);

        void onEncryptedDataReady(String publicKeyPem, int code);
    }

    public interface LoginListener {
        void onError(HashMap<String, String> errors, int code);

        /**
         * cookies is the Cookie header value built by userReply.
         */
        void onLoginSuccess(String cookies, LoginResponse response, int code);

        /**
         * In this class status gets the loginResult and detail passwordRenewNotAllowed as text.
         */
        void onLoginStatus(String status, String detail, int code);
    }

    public interface DataListener {
        void onError(HashMap<String, String> errors, int code);

        void onMessageArchived(int code);

        void onMessageUnarchived(int code);

        void onMessagesMarkedRead(int code);

        void onMessageSent(int code);

        void onMessageSent(String response, Message3 message, int code, int extra);

        /** Optional: not every screen shows message content. */
        default void onMessageContentLoaded(String content, Message3 message, int code, int extra) {
        }

        void onMessagesLoaded(List<Message3> messages, String folder, int code);

        /** Optional: only screens that open one message take it. */
        default void onMessageLoaded(Message3 message, int code) {
        }

        void onTeachersLoaded(List<TeacherRecipient> recipients, int code);

        void onGuardianDetailsLoaded(GuardianDetails details, int code);

        void onFileLoaded(FileInfo file, int code);

        void onFilesLoaded(List<FileInfo> files, int code);

        /**
         * queued is the reply's "queued" value, false when missing.
         */
        void onMessageRestored(int code, boolean queued);

        void onReplyLoaded(int index, int code, Message3 message, Message2 reply);
    }

    public interface ApiCallback {
        void onError(HashMap<String, String> errors, int code);

        void onRatingUpdated(MealRating rating, int code);

        void onRatingAdded(MealRating rating, int code);

        void onSuccess(int code);

        void onRatingDeleted(int code);

        void onFoodTableLoaded(FoodTable table, int code);
    }

    public interface HomeworkCallback {
        void onError(HashMap<String, String> errors, int code);

        void onDashboardLoaded(DashboardData data, int code);

        void onHomeworkAdded(Homework homework, int code);

        void onHomeworkEdited(Homework homework, int code);

        void onHomeworkDeleted(int code);

        void onAttachmentsLoaded(List<FileInfo> files, int code);
    }

    public interface DataCallback {
        void onError(HashMap<String, String> errors, int code);

        void onAbsenceRecord(AbsenceRecord record, int code);

        void onChoicesLoaded(List<ChoiceItem> choices, int code);

        void onAllowedCheck(List<LessonEvent> lessons, boolean allowed, int code);

        void onReportLoaded(Report report, int code);

        void onReportRefreshed(Report report, int code);

        void onExcuseSaved(int code);
    }

    public interface LoginCallback {
        void onError(HashMap<String, String> errors, int code);

        void onCourseTraySelected(CourseTray tray, int code);

        void onPairsLoaded(List<Pair> pairs, int code);

        void onDetailsLoaded(List<TrayDetail> details, String html, int code);

        void onSelectionCount(boolean selected, int students, String id);

        void onSelectResult(boolean selected, int students, String id);
    }

    public interface ListCallback {
        void onError(HashMap<String, String> errors, int code);

        /**
         * The chain steps call it with the parsed message list and the reply's status.
         */
        void onList(List<Message3> messages, int code);

        void onLoginResponse(LoginResponse response);

        void onMessage(Message3 message, int code);

        void onText(String text);
    }

    public interface CourseCallback {
        void onError(HashMap<String, String> errors, int code);

        void onCourseLoaded(Course course, int code);

        void onCoursesLoaded(List<Course> courses, int code);
    }

    public interface LessonsCallback {
        void onError(HashMap<String, String> errors, int code);

        void onSchoolScheduleLoaded(SchoolSchedule schedule, int code);

        void onScheduleFetched(SchoolSchedule schedule, int code);

        void onScheduleLoaded(Schedule schedule, Date date, int code);

        void onTermsLoaded(Schedule schedule, Date date, int code);

        /**
         * The stream is over bytes already in memory.
         */
        void onPdfReady(InputStream pdf, Date date, int code);
    }

    public interface ExcuseStatusListener {
        void onError(HashMap<String, String> errors, int code);

        void onLoaded(LoginResponse response, int code);
    }

    public interface SearchListener {
        void onError(HashMap<String, String> errors, int code);

        void onResults(List<GeoPlace> places, int code);
    }

    public interface SessionListener {
        void onError(HashMap<String, String> errors, int code);

        void onRegistered(int code);

        void onUnregistered(int code);
    }

    public interface ClassListener {
        void onError(HashMap<String, String> errors, int code);

        void onSchoolsLoaded(List<School> schools, int code);

        void onClassesLoaded(List<SchoolClass> classes, int code);

        void onStudentsLoaded(List<Student> students, int code);
    }

    public interface ResultCallback {
        void onError(HashMap<String, String> errors, int code);

        void onSchoolsLoaded(List<School> schools, int code);

        void onClassesLoaded(List<SchoolClass> classes, int code);

        void onStudentsLoaded(List<Student> students, int code);
    }

    public interface KeyDeleteCallback {
        void onError(HashMap<String, String> errors, int code);

        void onKeysLoaded(List<String> keys, int code);

        void onResponse(LoginResponse response, int code);

        void onSuccess(String value, int code);

        void onProgress(String value, int code);
    }

    public interface FeatureRequestListener {
        void onSessionError(HashMap<String, String> errors, int code);

        void onRequestsLoaded(List<model.Message2> requests, int code);

        void onRequestSaved(model.Message2 request, int code);

        void onRequestCreated(model.Message2 request, int code);

        void onRequestDeleted(int code);
    }

    public interface ForwardResultListener {
        void onError(HashMap<String, String> errors, int code);

        void onPublicKeysLoaded(List<PublicKeyInfo> keys);

        void onKeyAdded(int code);

        void onRequestFailed(int code);
    }

    public interface ChildKeysListener {
        void onError(HashMap<String, String> errors, int code);

        void onChildAccountsLoaded(List<ChildAccount> children, int code);

        void onChildAccountCreated(ChildAccount child, String password, int code);

        void onChildAccount(ChildAccount child, int code);

        void onPermissionsChanged(ChildAccount child, int code);

        void onChildForwarded(int code);
    }

    public interface ChildPwdListener {
        void onError(HashMap<String, String> errors, int code);

        /**
         * changePassword(LoginFlowListener, ...) maps this onto onLoginFlowRetry.
         */
        void onPasswordChanged(String newPassword, String username, int code);
    }

    public interface WilmaCallback {
        void onError(HashMap<String, String> errors, int code);

        void onRestaurantsLoaded(List<RestaurantHolder> restaurants, int code);

        void onWeekLoaded(LunchMenuWeek week, int code);

        void onRecipeLoaded(Recipe recipe, int code);
    }

    public interface FoodCallback {
        void onCredentialsRequired(HashMap<String, String> errors, int code);

        void onFoodsLoaded(List<RestaurantHolder> restaurants, int code);

        void onFoodTypeLoaded(LunchMenuWeek week, int code);

        void onItemUpdate(Recipe recipe, int code);
    }

    public interface MenusCallback {
        void onError(HashMap<String, String> errors, int code);

        void onRestaurantsLoaded(List<RestaurantHolder> restaurants, int code);

        void onLessonsLoaded(LunchMenuWeek week, int code);

        void onRecipeLoaded(Recipe recipe, int code);
    }

    public interface MenuLoaderListener {
        void onError(HashMap<String, String> errors, int code);

        void onMenusLoaded(List<Customer> customers, int code);

        void onMenuSelected(Kitchen kitchen, int code);
    }

    public interface ProviderLoaderListener {
        void onError(HashMap<String, String> errors, int code);

        void onGisDataLoaded(GisData data, int code);

        void onMenusLoaded(List<Menu2> menus, int code);
    }

    public interface ProviderListCallback {
        void onError(HashMap<String, String> errors, int code);

        void onProviderListLoaded(ProviderList providers, int code);
    }

    public interface ArchiveCallbacks {
        void onSessionRequired(HashMap<String, String> errors, int code);

        void onArchived(int code, List<Message3> messages);

        void onUnarchived(int code, List<Message3> messages);
    }

    public interface UndoCallbacks {
        void onError(HashMap<String, String> errors, int code);

        void onMessageDeleted(int code, String id);
    }

    public interface ReadMarkCallbacks {
        void onError(HashMap<String, String> errors, int code);

        void onMarkedRead(int code);
    }

    public interface DownloadCallback {
        void onFailure(HashMap<String, String> errors, int code);

        /**
         * The stream reads a copy of the whole download already in memory.
         */
        void onSuccess(InputStream stream, int code);
    }

    public interface ProgressCallback {
        /**
         * totalBytes is -1 when the length is unknown; done is true only for the last call, made
         * just before onSuccess.
         */
        void onProgress(long bytesRead, long totalBytes, boolean done);
    }

    public interface ServerListCallback {
        void onError(HashMap<String, String> errors, int code);

        void onServersLoaded(List<ServerInfo> servers, int code);
    }

    public interface ServerNameListener {
        void onError(HashMap<String, String> errors, int code);

        void onServerName(String name, int code);
    }

    public interface ClassNameListener {
        void onError(HashMap<String, String> errors, int code);

        void onClassName(String name);
    }

    public interface ResetCallback {
        void onError(HashMap<String, String> errors, int code);

        void onSuccess(int code);
    }

    public interface ResponseCallback {
        void onError(HashMap<String, String> errors, int code);

        void onSuccess(String value);
    }

    public interface ForecastCallback {
        void onError(HashMap<String, String> errors, int code);

        void onSuccess(Forecast forecast, int code);
    }

    public interface ExamSelectListener {
        void onError(HashMap<String, String> errors, int code);

        void onExamsLoaded(List<Exam> exams, int code);
    }

    public interface ErrorReporter {
        /**
         * The error method of ErrorReporter; loadExams hands it to its step.
         */
        void deliverResult(HashMap<String, String> errors, int code);

        void onExamsLoaded(List<Exam> exams, List<DateRange> terms, int code);
    }

    public interface AssignmentsListener {
        void onError(HashMap<String, String> errors, int code);

        void onAssignments(List<Assignment> assignments, int code);
    }

    public interface NewsCallback {
        void onNewsRequired(HashMap<String, String> errors, int code);

        void onNewsListLoaded(List<Post> news, int code);

        void displayNews(Post news, int code);

        void onNewsChanged(Post news, int code, NewsAction action);
    }

    public interface ReviewListener {
        void onError(HashMap<String, String> errors, int code);

        void onLoadingStateChanged(LoadingState state);

        void onNoticesLoaded(List<HomeNotice> notices);
    }

    public interface ChangePasswordListener {
        void onError(HashMap<String, String> errors, int code);

        void onFormKeyReceived(LoginResponse response, int code);

        void onNamesReceived(List<String> names, int code);

        void onPasswordChanged(String message, int code);

        void onMessage(String message, int code);
    }

    public interface RoomsListener {
        void onLoadFailed(HashMap<String, String> errors, int code);

        void onRoomsLoaded(List<Room> rooms, int code);

        void onLessonClicked(RoomSchedule2 schedule, int code);
    }

    public interface ScheduleListener {
        void onCredentialsError(HashMap<String, String> errors, int code);

        void onLessonsLoaded(RoomSchedule2 schedule, int code);

        void onRoomsLoaded(List<Room> rooms, int code);
    }

    public interface TeachersCallback {
        void onLoadError(HashMap<String, String> errors, int code);

        void onTeachersLoaded(List<Info> teachers, int code);

        void onTeacherResponse(TeacherResponse response, int code);
    }

    public interface GradesCallback {
        void onError(HashMap<String, String> errors, int code);

        void onGradesLoaded(List<app.courses.Course> courses, int code);
    }

    public interface OidcListener {
        void onError(HashMap<String, String> errors, int code);

        void onOidcProviders(List<OidcProvider> providers, int code);

        void onOidcEmail(String email, int code);
    }

    public interface SignInListener {
        void onLoginFailed(HashMap<String, String> errors, int code);

        void onDialogCreated(android.app.Dialog dialog, int code);

        void onCancelled(int code);

        void onDismissed(int code);
    }

    public interface LoginFlowListener {
        void onError(HashMap<String, String> errors, int code);

        void onLoginSuccess(String serverUrl, LoginResponse response, int code);

        void onLoginStatus(String cookies, String formKey, int code);

        void onLoginFlowRetry(String cookies, String formKey, int code);
    }

    public interface MfaListener {
        void onError(HashMap<String, String> errors, int code);

        /** The session code the server accepted, or null when it refused the code. */
        void onCodeEntered(String code);
    }
}
