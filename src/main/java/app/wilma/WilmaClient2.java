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

    /** The food-card service; api, client and signedRequest are the same Retrofit. */
    public static final Retrofit api = new Retrofit.Builder()
            .baseUrl(CEEPOS_URL)
            .client(plainClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    public static final Retrofit client = api;
    public static final Retrofit signedRequest = api;

    private static final String KEY_PREF = "wc2_store_key";
    private static WilmaClient2 instance;

    final Context context;
    private final OkHttpClient http;
    private final SharedPreferences preferences;
    private final PreferenceStore store;
    private final Handler main = new Handler(Looper.getMainLooper());

    private WilmaClient2(Context context) {
        this.context = context;
        this.http = plainClient();
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        this.store = new PreferenceStore(context);
    }

    public static synchronized WilmaClient2 getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new WilmaClient2(app != null ? app : context);
        }
        return instance;
    }

    /** A plain OkHttp client: no cookie jar (the session cookie travels in the form or header). */
    static OkHttpClient plainClient() {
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
        String value = url.trim();
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        URI uri = new URI(value);
        if (uri.getHost() == null) {
            throw new URISyntaxException(url, "no host");
        }
        StringBuilder out = new StringBuilder(uri.getHost().toLowerCase(Locale.ROOT));
        if (uri.getPort() != -1) {
            out.append(':').append(uri.getPort());
        }
        String path = uri.getPath();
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
        String value = url.trim();
        URI uri = new URI(value.contains("://") ? value : "https://" + value);
        if (uri.getHost() == null) {
            throw new URISyntaxException(url, "no host");
        }
        return uri.getHost().toLowerCase(Locale.ROOT);
    }

    /**
     * Percent-encodes a value as one URI path segment (spaces, ':' and other specials become
     * %XX), so it can stand in an account name after the separator.
     */
    public static String normalizeDomain(String value) throws URISyntaxException {
        String encoded = new URI(null, null, value, null).getRawPath();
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
            return "http".equalsIgnoreCase(uri.getScheme());
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    // ---------------------------------------------------------------- instance helpers

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /** The backend (WBP) address: the developer-tools setting, else the default. */
    public String getBaseUrl() {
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

    /** A Retrofit over the plain client and Gson, for baseUrl. */
    public Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(withSlash(baseUrl))
                .client(http)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** A Retrofit for the backend; the food services call full URLs (@Url) through it. */
    public Retrofit getRetrofit() {
        return getRetrofit(getBaseUrl());
    }

    /** Cancels every request of this client still queued or running. */
    public void cancelRequests() {
        http.dispatcher().cancelAll();
    }

    /** The OkHttp client the requests share (for the steps' endpoint builders). */
    OkHttpClient.Builder newEndpoint() {
        return http.newBuilder();
    }

    /** True when text is a JSON object or array. */
    public boolean isJson(String text) {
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
        Object body = response.body();
        if (response.isSuccessful() && body instanceof ResponseBody) {
            return (ResponseBody) body;
        }
        ResponseBody error = response.errorBody();
        if (error != null) {
            return error;
        }
        return ResponseBody.create(null, "");
    }

    /**
     * Copies a server's JSON error into errors: the "error" object goes in whole under
     * "error_json" (with its id, message and description also as keys), every other field as
     * its text.
     */
    public void fillErrors(JSONObject json, HashMap<String, String> errors) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if ("error".equals(key) && value instanceof JSONObject) {
                JSONObject error = (JSONObject) value;
                errors.put("error_json", error.toString());
                Iterator<String> fields = error.keys();
                while (fields.hasNext()) {
                    String field = fields.next();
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
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reads a value stored in the format before the current one (the Base64 text form) back
     * to plain text; null stays null, and a value not in that form is returned as it is.
     */
    public String convert(String value) {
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
            if (in.length < 13) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, storeKey(), new GCMParameterSpec(128, in, 0, 12));
            byte[] plain = cipher.doFinal(in, 12, in.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /** This installation's key, made once and kept in the client's private preferences. */
    private synchronized SecretKeySpec storeKey() {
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
        Runnable handle(JsonObjectWrapper json, okhttp3.Response response) throws JSONException, ParseException;
    }

    /** Where the error map of a request goes (on the main thread). */
    interface ErrorSink {
        void onError(HashMap<String, String> errors, int code);
    }

    /** The address of path on the school server the user picked. */
    static String schoolUrl(String serverUrl, String path) {
        String base = serverUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /** The session cookies a reply sets, as one Cookie header value ("name=value; name=value"). */
    static String cookiesOf(okhttp3.Response response) {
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
                    String text = body != null ? body.string() : "";
                    if (!isJson(text)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("JSON Parse Error", "Can't parse json from Server Response!: " + text);
                        deliverError(errors, map, 700);
                        return;
                    }
                    if (!text.trim().startsWith("{")) {
                        text = "{\"items\":" + text + "}";
                    }
                    JsonObjectWrapper json = new JsonObjectWrapper(text);
                    if (!response.isSuccessful() || json.has("error")) {
                        HashMap<String, String> map = new HashMap<>();
                        fillErrors(json, map);
                        deliverError(errors, map, response.code());
                        return;
                    }
                    Runnable result = reply.handle(json, response);
                    if (result != null) {
                        main.post(result);
                    }
                } catch (Exception e) {
                    deliverError(errors, exceptionErrors(e), 700);
                }
            }
        });
    }

    private void deliverError(final ErrorSink errors, final HashMap<String, String> map, final int code) {
        main.post(() -> errors.onError(map, code));
    }

    // ---------------------------------------------------------------- sign-in

    /**
     * Opens a login session for user on the school server. The reply's loginResult (the login
     * session) and passwordRenewNotAllowed go to listener.onLoginStatus; login takes them back.
     */
    public void requestLoginSession(final LoginListener listener, String user, String serverUrl) {
        FormBody form = new FormBody.Builder().add("Login", user).build();
        schoolRequest(serverUrl, "/login/session", null, form, (json, response) -> {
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
        FormBody form = new FormBody.Builder()
                .add("Login", user)
                .add("Password", password)
                .add("SESSIONID", loginResult == null ? "" : loginResult)
                .add("passwordRenewNotAllowed", passwordRenewNotAllowed == null ? "" : passwordRenewNotAllowed)
                .add("format", "json")
                .build();
        schoolRequest(serverUrl, "/login", null, form, (json, response) -> userReply(listener, json, response, null), listener::onError);
    }

    /** Finishes an MFA sign-in: reads the user with the merged MFA session cookies. */
    public void loginWithMfa(final LoginListener listener, String serverUrl, final String cookies) {
        schoolRequest(serverUrl, "/index_json", cookies, null, (json, response) -> userReply(listener, json, response, cookies), listener::onError);
    }

    /** A user reply: "Ok" goes to onLoginSuccess with the session cookies, anything else to onError. */
    private Runnable userReply(final LoginListener listener, JsonObjectWrapper json, okhttp3.Response response, String sentCookies) throws ParseException {
        final int code = response.code();
        if (!"Ok".equals(json.optString("LoginResult"))) {
            final HashMap<String, String> map = new HashMap<>();
            fillErrors(json, map);
            return () -> listener.onError(map, code);
        }
        String set = cookiesOf(response);
        final String cookies = set.isEmpty() ? (sentCookies == null ? "" : sentCookies) : set;
        final LoginResponse user = new WilmaJsonMapper().parseUser(json);
        return () -> listener.onLoginSuccess(cookies, user, code);
    }

    /** Reads the signed-in user again with the stored session; a dead session comes to onError. */
    public void refreshLogin(final ExcuseStatusListener listener, String serverUrl, String cookies) {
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
        schoolRequest(serverUrl, "/index_json", null, null, (json, response) -> {
            final String name = json.optString("School", "");
            final int code = response.code();
            return () -> listener.onServerName(name, code);
        }, listener::onError);
    }

    /** The OIDC providers the school server offers for sign-in (its oidc_providers list). */
    public void fetchOidcProviders(final OidcListener listener, ServerInfo server) {
        schoolRequest(server.getUrl(), "/index_json", null, null, (json, response) -> {
            final List<OidcProvider> providers = new WilmaJsonMapper().parseOidcProviderList(json);
            final int code = response.code();
            return () -> listener.onOidcProviders(providers, code);
        }, listener::onError);
    }

    // ---------------------------------------------------------------- messages

    /** The message list of the session; the reply's text comes along for the cache. */
    public void getMessages(final DataListener listener, String serverUrl, String cookies) {
        schoolRequest(serverUrl, "/messages/list", cookies, null, (json, response) -> {
            final List<Message3> messages = new WilmaJsonMapper().parseMessageList(json.getJsonArray("Messages"));
            final String content = json.toString();
            final int code = response.code();
            return () -> listener.onMessagesLoaded(messages, content, code);
        }, listener::onError);
    }

    /** One message with its content and replies. */
    public void fetchMessage(final DataListener listener, String serverUrl, String cookies, Message3 message) {
        schoolRequest(serverUrl, "/messages/" + message.getId(), cookies, null, (json, response) -> {
            final Message3 detail = new WilmaJsonMapper().parseMessageDetail(
                    json.has("Messages") ? json.getJsonArray("Messages").getJsonObject(0) : json);
            final int code = response.code();
            return () -> listener.onMessageLoaded(detail, code);
        }, listener::onError);
    }

    /** A form of the role's form key and the message's id. */
    private static FormBody messageForm(FormRole role, Message3 message) {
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

    // ---------------------------------------------------------------- signed backend requests

    /**
     * First step of every signed backend request: asks the backend for a one-time token and
     * passes it to step.onResponse (the steps sign over it with the time NtpTimeTask fetches);
     * failures go to step.onError with the error map.
     */
    public void sendToken(final RequestCallback step) {
        final Request request;
        try {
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
                    String text = body != null ? body.string() : "";
                    if (!isJson(text)) {
                        final HashMap<String, String> errors = new HashMap<>();
                        errors.put("JSON Parse Error", "Can't parse json from Server Response!: " + text);
                        main.post(() -> step.onError(errors, 700));
                        return;
                    }
                    JSONObject json = new JSONObject(text);
                    if (!response.isSuccessful() || !json.has("token")) {
                        final HashMap<String, String> errors = new HashMap<>();
                        fillErrors(json, errors);
                        main.post(() -> step.onError(errors, code));
                        return;
                    }
                    final String token = json.getString("token");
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
        sendToken(new SignedRequest(this, callback, serverUrl, session, role, newEndpoint(), "messages/read"));
    }

    /** Sends this installation's push id for the session (result: onMessageSent(int) or onError). */
    public void sendPushToken(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), "push/token"));
    }

    /** Registers this device for the session's notifications (result: onMessageSent(int) or onError). */
    public void registerDevice(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), "push/register"));
    }

    /** Subscribes the session's messages to push notifications (result: onMessageSent(int) or onError). */
    public void subscribeMessages(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), "push/subscribe"));
    }

    /** Ends the push subscription of the session's messages (result: onMessageSent(int) or onError). */
    public void unsubscribeMessages(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionStep(this, listener, serverUrl, session, iid, role, newEndpoint(), "push/unsubscribe"));
    }

    /** Brings the device's registration up to date again (result: onMessageSent(int) or onError). */
    public void syncDevice(DataListener listener, String serverUrl, String session, FormRole role, String iid) {
        sendToken(new WilmaSessionRetryStep(this, listener, serverUrl, session, iid, role, newEndpoint(), "push/sync"));
    }

    // ---------------------------------------------------------------- services

    /**
     * Builds the Retrofit services of the calls. With an OkHttp client the service talks to the
     * backend (paths are resolved against getBaseUrl(); a full URL is used as it is).
     */
    public class ServiceFactory {
        public <T> T create(Class<T> service, OkHttpClient httpClient) {
            return new Retrofit.Builder()
                    .baseUrl(withSlash(getBaseUrl()))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(service);
        }

        public <T> T create(Class<T> service, String baseUrl) {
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

        void onResponse(String value, int code);
    }

    public interface LoginListener {
        void onError(HashMap<String, String> errors, int code);

        void onLoginSuccess(String serverUrl, LoginResponse response, int code);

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

        void onSelectionCount(boolean ok, int count, String message);

        void onSelectResult(boolean ok, int code, String message);
    }

    public interface ListCallback {
        void onError(HashMap<String, String> errors, int code);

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

        void onSuccess(InputStream stream, int code);
    }

    public interface ProgressCallback {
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
