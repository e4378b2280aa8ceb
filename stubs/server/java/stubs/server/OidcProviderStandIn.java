/*
 * Answers discovery, authorization, token, userinfo and JWKS requests from in-memory maps and one
 * RSA key made per instance, handling each under the instance's lock. listIn() must follow
 * start(), since it publishes the issuer URL that start() sets. browse() drives AppAuth's
 * authorization activity against these endpoints. Unlike a provider, it shows no sign-in page and
 * puts no time limit on codes or access tokens.
 */
package stubs.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

import net.openid.appauth.AuthorizationManagementActivity;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an OpenID Connect provider that a school lists for sign-in (the app reaches it
 * through AppAuth), and for the browser page the user signs in on. HTTPS on 127.0.0.1 with a
 * self-signed certificate made at start ({@link #installCertificate()} makes this JVM trust it, as
 * a user installs a certificate on the phone), state in memory:
 * <ul>
 * <li>{@code GET /.well-known/openid-configuration}: the discovery document.</li>
 * <li>{@code GET /authorize}: the sign-in page. The user's e-mail ({@code login_hint}) and
 * password are checked against the accounts {@link #listIn} takes from the school; the answer is a
 * redirect to the app's redirect_uri with a one-time code and the state, or with
 * {@code error=access_denied}.</li>
 * <li>{@code POST /token}: the code (with its PKCE verifier, client and redirect) or a refresh
 * token for an access token, an ID token (RS256 JWTs carrying the e-mail; the ID token the
 * request's nonce) and a refresh token; otherwise {@code invalid_grant}.</li>
 * <li>{@code GET /userinfo}: the e-mail of a Bearer access token; {@code GET /jwks}: the key.</li>
 * </ul>
 * {@link #browse} plays the phone's browser: it answers AppAuth's authorization activity the way
 * the browser and AppAuth's redirect receiver do.
 */
public final class OidcProviderStandIn {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String BROWSER = "org.example.browser";

    private final KeyPair key;
    private final X509Certificate certificate;
    private final Map<String, String> accounts = new HashMap<>();       // e-mail -> password
    private final Map<String, String> clients = new HashMap<>();        // client id -> redirect uri
    private final Map<String, Map<String, String>> codes = new HashMap<>();   // code -> authorization request (+email)
    private final Map<String, Map<String, String>> refreshTokens = new HashMap<>(); // refresh token -> email, client_id, scope
    private final Map<String, String> accessTokens = new HashMap<>();   // access token -> email
    /** How long an access token lasts (expires_in); AppAuth refreshes tokens within a minute of it. */
    public int accessTokenSeconds = 3600;
    /** The token requests received, their grant types in order. */
    public final List<String> tokenGrants = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;
    private ExecutorService executor;
    private String issuer;
    private SSLSocketFactory previousFactory;

    public OidcProviderStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=127.0.0.1"), BigInteger.valueOf(RANDOM.nextInt(Integer.MAX_VALUE)),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=127.0.0.1"), key.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    /** Starts on 127.0.0.1 (port 0 = a free port) and returns the issuer URL. */
    public synchronized String start(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("oidc", key.getPrivate(), new char[0], new java.security.cert.Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        issuer = "https://127.0.0.1:" + server.getAddress().getPort();
        return issuer;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        if (previousFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        server = null;
    }

    /** Makes HTTPS connections of this JVM (AppAuth's) trust the stand-in's certificate until stop(). */
    public void installCertificate() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("oidc", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Installing a certificate on a phone adds it to the trusted ones, but this factory trusts
        // this certificate alone. Other HTTPS hosts reached through HttpsURLConnection therefore
        // fail until stop() puts the saved factory back.
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /**
     * Lists this provider among the school's OIDC providers (name, client id, issuer URL as the
     * "configuration" the app discovers from, scope)
     * and takes the school's users (e-mail and password) as its accounts.
     */
    public synchronized void listIn(SchoolServiceStandIn school, String name, String clientId, String scope) {
        synchronized (school) {
            school.data.getAsJsonArray("oidc_providers").add(SchoolServiceStandIn.obj("name", name, "client_id", clientId,
                    "configuration", issuer, "scope", scope));
            for (JsonObject u : school.users.values()) accounts.put(SchoolServiceStandIn.str(u, "email"), SchoolServiceStandIn.str(u, "password"));
        }
        clients.put(clientId, "wilma://oauth");
    }

    /** Ends every refresh and access token, as a provider does when the user signs out everywhere. */
    public synchronized void revokeTokens() {
        refreshTokens.clear();
        accessTokens.clear();
    }

    // ---------------------------------------------------------------- the browser on the phone

    /** Installs a browser app on the Robolectric device, so AppAuth finds one to open. */
    public static void installBrowser(Context context) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(context.getPackageManager()).installPackage(browser);
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Browser");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The sign-in an activity has started for a result (AppAuth's authorization activity), or null while there is none. */
    public static Intent signInStarted(Activity activity) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(AuthorizationManagementActivity.class.getName())) return started.intent;
        }
        return null;
    }

    /**
     * The browser step of a sign-in: runs AppAuth's authorization activity from the intent the app
     * started, opens its page with the user's e-mail and password, and hands the page's redirect
     * to the activity as AppAuth's redirect receiver does. Returns the activity's result data
     * (the intent the app's result callback gets with RESULT_OK).
     */
    public static Intent browse(Intent started, String email, String password) throws IOException {
        ActivityController<AuthorizationManagementActivity> flow = Robolectric.buildActivity(AuthorizationManagementActivity.class, started).setup();
        Intent page = shadowOf(flow.get()).getNextStartedActivity();
        while (page != null && page.getData() == null) page = shadowOf(flow.get()).getNextStartedActivity(); // the browser's page, not another start
        // A browser would show the provider's page and post its form. Here the e-mail and password
        // travel as query parameters of the authorization URL, which authorize() reads.
        Uri url = page.getData().buildUpon().appendQueryParameter("login_hint", email).appendQueryParameter("password", password).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        flow.pause().stop();
        flow.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(flow.get(), Uri.parse(location))).restart().resume();
        return shadowOf(flow.get()).getResultIntent();
    }

    // ---------------------------------------------------------------- the provider

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject body;
        String location = null;
        try {
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/.well-known/openid-configuration")) {
                    body = discovery();
                } else if (path.equals("/jwks")) {
                    RSAPublicKey pub = (RSAPublicKey) key.getPublic();
                    body = obj("keys", List.of(Map.of("kty", "RSA", "alg", "RS256", "use", "sig", "kid", "1",
                            "n", unsigned(pub.getModulus()), "e", unsigned(pub.getPublicExponent()))));
                } else if (path.equals("/authorize")) {
                    location = authorize(q);
                    status = 302;
                    body = new JsonObject();
                } else if (path.equals("/token") && "POST".equals(ex.getRequestMethod())) {
                    body = token(q);
                    if (body.has("error")) status = 400;
                } else if (path.equals("/userinfo")) {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    // Any access token in the map is accepted, even after its exp claim has
                    // passed, where a provider answers 401 for an expired token. Here tokens end
                    // only through revokeTokens().
                    String email = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
                    status = email == null ? 401 : 200;
                    body = email == null ? obj("error", "invalid_token") : obj("sub", email, "email", email);
                } else {
                    status = 404;
                    body = obj("error", "not_found");
                }
            }
        } catch (Exception e) {
            status = 500;
            body = obj("error", "server_error", "error_description", String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject discovery() {
        return obj("issuer", issuer, "authorization_endpoint", issuer + "/authorize", "token_endpoint", issuer + "/token",
                "userinfo_endpoint", issuer + "/userinfo", "jwks_uri", issuer + "/jwks", "response_types_supported", List.of("code"),
                "subject_types_supported", List.of("public"), "id_token_signing_alg_values_supported", List.of("RS256"),
                "scopes_supported", List.of("openid", "profile", "email", "offline_access"), "code_challenge_methods_supported", List.of("S256", "plain"));
    }

    /** The sign-in page's answer: where the browser goes next. */
    private String authorize(Map<String, String> q) {
        String redirect = q.get("redirect_uri");
        if (redirect == null || !redirect.equals(clients.get(q.get("client_id"))) || !"code".equals(q.get("response_type"))) {
            // An unknown client or redirect_uri reaches exchange() as a 500 with the exception
            // text in JSON, where a provider shows the user an error page.
            throw new IllegalArgumentException("unknown client or redirect: " + q.get("client_id") + " " + redirect);
        }
        String state = q.get("state") == null ? "" : "&state=" + enc(q.get("state"));
        String email = q.get("login_hint");
        if (email == null || !accounts.containsKey(email) || !accounts.get(email).equals(q.get("password"))) {
            // A wrong e-mail or password ends the authorization at once with error=access_denied,
            // where a provider's page would ask again.
            return redirect + "?error=access_denied&error_description=" + enc("Wrong e-mail or password") + state;
        }
        String code = random();
        Map<String, String> grant = new HashMap<>(q);
        grant.put("email", email);
        // A code lasts until a token request removes it, even a failing one, with no time limit. A
        // provider lets codes expire within minutes.
        codes.put(code, grant);
        return redirect + "?code=" + code + state;
    }

    private JsonObject token(Map<String, String> q) throws Exception {
        tokenGrants.add(q.get("grant_type"));
        Map<String, String> grant;
        if ("authorization_code".equals(q.get("grant_type"))) {
            grant = codes.remove(String.valueOf(q.get("code")));
            if (grant == null || !grant.get("client_id").equals(q.get("client_id")) || !grant.get("redirect_uri").equals(q.get("redirect_uri"))
                    || !challenge(grant, q.get("code_verifier"))) {
                return obj("error", "invalid_grant", "error_description", "Unknown or used code, or a wrong verifier");
            }
        } else if ("refresh_token".equals(q.get("grant_type"))) {
            grant = refreshTokens.get(String.valueOf(q.get("refresh_token")));
            if (grant == null || !grant.get("client_id").equals(q.get("client_id"))) {
                return obj("error", "invalid_grant", "error_description", "Unknown or revoked refresh token");
            }
            grant = new HashMap<>(grant);
            grant.remove("nonce");
        } else {
            return obj("error", "unsupported_grant_type");
        }
        String email = grant.get("email");
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>(Map.of("iss", issuer, "sub", email, "aud", grant.get("client_id"),
                "iat", now, "exp", now + accessTokenSeconds, "email", email));
        String access = jwt(claims);
        if (grant.get("nonce") != null) claims.put("nonce", grant.get("nonce"));
        String refresh = q.get("refresh_token") != null ? q.get("refresh_token") : random();
        refreshTokens.put(refresh, Map.of("email", email, "client_id", grant.get("client_id"), "scope", String.valueOf(grant.get("scope"))));
        accessTokens.put(access, email);
        return obj("access_token", access, "token_type", "Bearer", "expires_in", accessTokenSeconds, "refresh_token", refresh,
                "id_token", jwt(claims), "scope", String.valueOf(grant.get("scope")));
    }

    private static boolean challenge(Map<String, String> grant, String verifier) throws Exception {
        String challenge = grant.get("code_challenge");
        if (challenge == null) return true;
        if (verifier == null) return false;
        String method = grant.getOrDefault("code_challenge_method", "plain");
        String computed = method.equals("S256") ? b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))) : verifier;
        return computed.equals(challenge);
    }

    private String jwt(Map<String, Object> claims) throws Exception {
        String signed = b64(GSON.toJson(Map.of("alg", "RS256", "typ", "JWT", "kid", "1")).getBytes(StandardCharsets.UTF_8)) + "."
                + b64(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        java.security.Signature rsa = java.security.Signature.getInstance("SHA256withRSA");
        rsa.initSign(key.getPrivate());
        rsa.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64(rsa.sign());
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject obj(Object... keyValues) { return SchoolServiceStandIn.obj(keyValues); }
    private static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    private static String unsigned(BigInteger n) { byte[] b = n.toByteArray(); return b64(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b); }
    private static String enc(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
    private static String random() { return SchoolServiceStandIn.randomHex(16); }
}
