package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.Date;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.server.SchoolServiceStandIn;

/** The backend accepts a post signed by ApiSigner and refuses it once a field changes after signing. */
public class ApiSignerTest {
    private final OkHttpClient http = new OkHttpClient();
    private SchoolServiceStandIn standIn;
    private String base, session, formKey;

    @Before
    public void signIn() throws Exception {
        standIn = new SchoolServiceStandIn();
        base = standIn.start(0);
        String loginId;
        // The first step returns a login id, which the second step must send back as SESSIONID
        // together with the credentials.
        try (Response r = post("/login/session", new FormBody.Builder().add("Login", "teacher").build())) {
            loginId = JsonParser.parseString(r.body().string()).getAsJsonObject().get("loginResult").getAsString();
        }
        try (Response r = post("/login", new FormBody.Builder().add("Login", "teacher").add("Password", "Teacher-2026")
                .add("SESSIONID", loginId).add("format", "json").build())) {
            // Splitting on the first semicolon keeps only the cookie's name=value and drops its
            // attributes.
            session = r.header("Set-Cookie").split(";")[0]; // "Wilma2SID=...", as the app keeps it
            formKey = JsonParser.parseString(r.body().string()).getAsJsonObject().get("FormKey").getAsString();
        }
    }

    @After
    public void stop() { standIn.stop(); }

    @Test
    public void signedPostIsAcceptedAndRefusedWhenAFieldChangesAfterSigning() throws Exception {
        try (Response ok = post("/wbp/messages/read", signed(base))) {
            assertEquals(200, ok.code());
            assertEquals("ok", JsonParser.parseString(ok.body().string()).getAsJsonObject().get("status").getAsString());
        }
        FormBody good = signed(base);
        // The copy keeps the signed session (value 1) and apikey (value 2), indexed by the order
        // the builder added them, but appends a slash to the server, so the signature no longer
        // matches its fields.
        FormBody changed = new FormBody.Builder().add("wilmaserver", base + "/").add("wilmasession", good.value(1)).add("apikey", good.value(2)).build();
        try (Response refused = post("/wbp/messages/read", changed)) {
            assertEquals(403, refused.code());
            assertTrue(refused.body().string().contains("api-signature"));
        }
    }

    /** A phone set to Persian, whose own date format writes Persian digits, signs a post the backend accepts. */
    @Test
    public void postSignedOnAPhoneInPersianIsAccepted() throws Exception {
        Locale phone = Locale.getDefault();
        // The JVM default locale is changed for this test only and restored in finally, so later
        // tests in the same JVM do not run in Persian.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        try (Response ok = post("/wbp/messages/read", signed(base))) {
            assertEquals(200, ok.code());
        } finally {
            Locale.setDefault(phone);
        }
    }

    /** Built as SignedRequestCallback builds it: server and session, then apikey over them with a fresh token. */
    private FormBody signed(String server) throws Exception {
        String token;
        // A fresh token is fetched for every signed form, so each call signs over its own token.
        try (Response r = http.newCall(new Request.Builder().url(base + "/wbp/token").build()).execute()) {
            token = JsonParser.parseString(r.body().string()).getAsJsonObject().get("token").getAsString();
        }
        FormBody.Builder params = new FormBody.Builder().add("wilmaserver", server).add("wilmasession", session);
        // The signature is taken over the fields built before apikey is added, so apikey is never
        // part of what it signs.
        String apiKey = new ApiSigner().signRequest(new Date(), formKey, session, server, token, params.build());
        return params.add("apikey", apiKey).build();
    }

    private Response post(String path, FormBody body) throws Exception {
        return http.newCall(new Request.Builder().url(base + path).post(body).build()).execute();
    }
}
