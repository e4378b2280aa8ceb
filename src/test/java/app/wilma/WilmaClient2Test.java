package app.wilma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.model2.LoginResponse;
import app.session.SessionDialogs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.SchoolServiceStandIn;

/**
 * Sign-in and session expiry through WilmaClient2 against the stand-in, as the app's screens call it.
 * A plain Application: the client needs only a context, and AlraRa.onCreate's Wearable client fails under Robolectric.
 */
@RunWith(testing.AppRunner.class)
@Config(application = Application.class)
public class WilmaClient2Test {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule public final testing.StandIn standIn = new testing.StandIn();
    /**
     * Field initializers run for each test instance, so every test gets the client for the
     * application context that Robolectric set up for it.
     */
    private final WilmaClient2 client = WilmaClient2.getInstance(context);

    @Test
    public void rightPasswordSignsInAndAWrongOneGetsTheServersFields() throws Exception {
        SignIn ok = signIn("teacher", "Teacher-2026");
        assertEquals(200, ok.code);
        // The session string is the assertion message, so a failure shows what cookie the client
        // kept.
        assertTrue(ok.session, ok.session.startsWith(SchoolServiceStandIn.SESSION_COOKIE + "="));
        assertEquals("Virtanen Anna", ok.response.getUser().getName());

        SignIn wrong = signIn("teacher", "not-the-password");
        // A refused sign-in leaves session null and puts the server's fields into errors, which is
        // why errors is checked by key.
        assertNull(wrong.session);
        assertEquals(401, wrong.code);
        assertEquals("Failed", wrong.errors.get("LoginResult"));
        assertEquals("Invalid username or password", wrong.errors.get("message"));
    }

    @Test
    public void anExpiredSessionReachesTheCallerAsTheSignInAgainError() throws Exception {
        String session = signIn("teacher", "Teacher-2026").session;
        assertEquals("onMessagesLoaded", messages(session).method);

        // Expiring sessions on the server leaves the client's session string unchanged, so the
        // same string that just worked is now refused.
        standIn.server.expireSessions();
        Call expired = messages(session);
        assertEquals("onError", expired.method);
        // args follow the onError signature: the error map first, the status second.
        assertEquals(401, expired.args[1]);
        @SuppressWarnings("unchecked")
        HashMap<String, String> errors = (HashMap<String, String>) expired.args[0];
        assertEquals("common-15", errors.get("id"));
        // Retryable is what SessionDialogs.handleSessionResult turns into onSuccess, where the screens sign in again.
        assertTrue(SessionDialogs.hasValidSession(context, errors));
    }

    /** Signs in as BasicLoginActivity does: a login session for the user, then login in it. */
    private SignIn signIn(String user, String password) throws Exception {
        SignIn listener = new SignIn(user, password);
        client.requestLoginSession(listener, user, standIn.base);
        // code stays 0 until onLoginSuccess or onError sets it, so an error in either step also
        // ends the wait.
        await(() -> listener.code != 0);
        return listener;
    }

    private final class SignIn implements WilmaClient2.LoginListener {
        final String user, password;
        String session;
        LoginResponse response;
        HashMap<String, String> errors;
        int code;

        SignIn(String user, String password) { this.user = user; this.password = password; }

        @Override public void onLoginStatus(String loginResult, String renewNotAllowed, int status) {
            // Passing this listener to login makes the second step's outcome land in the same
            // object that signIn returns.
            client.login(this, standIn.base, user, password, loginResult, renewNotAllowed);
        }
        @Override public void onLoginSuccess(String session, LoginResponse response, int status) {
            this.session = session;
            this.response = response;
            this.code = status;
        }
        @Override public void onError(HashMap<String, String> errors, int status) {
            this.errors = errors;
            this.code = status;
        }
    }

    /** The first DataListener callback getMessages brings. */
    private Call messages(String session) throws Exception {
        Call call = new Call();
        WilmaClient2.DataListener listener = (WilmaClient2.DataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WilmaClient2.DataListener.class}, (proxy, method, args) -> {
                    // Only the first callback is kept, and methods declared on Object, such as
                    // toString, are skipped so they never count as a callback.
                    if (call.method == null && method.getDeclaringClass() != Object.class) {
                        call.args = args;
                        call.method = method.getName();
                    }
                    return null;
                });
        client.getMessages(listener, standIn.base, session);
        await(() -> call.method != null);
        return call;
    }

    private static final class Call {
        /**
         * volatile makes a write from another thread visible to the await loop that reads method.
         */
        volatile String method;
        Object[] args;
    }

    /** Runs the main looper until done (callbacks are posted there), for at most 5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 5000 ms, idling the main looper on each pass so posted
        // callbacks run.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the loop so a timeout fails with this message instead of
        // returning a half-filled result.
        assertTrue("no callback within 5 s", done.getAsBoolean());
    }
}
