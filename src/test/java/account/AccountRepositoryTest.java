/*
 * Signs a user in against the SchoolServiceStandIn server through the repository's WilmaClient2,
 * stores the account built from the login response, then expires the server's sessions and checks
 * that checkSession yields a session under which messages load again. The listener helper funnels
 * each asynchronous callback into a small Object array. await runs the Robolectric main looper
 * until slot 0 of that array is filled. messages uses a dynamic proxy to report which DataListener
 * callback fired first. The server is started before the try block and stopped in the finally
 * block, where every stored account is also removed.
 */
package account;

import static org.junit.Assert.*;
import android.app.Application;
import account2.SchoolAccount;
import app.model2.LoginResponse;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import java.lang.reflect.*;
import java.util.HashMap;
import java.util.function.BiConsumer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.SchoolServiceStandIn;

/** BasicLoginActivity's account creation, then the re-login flows' checkSession, against the stand-in. */
@RunWith(testing.AppRunner.class)
@Config(application = Application.class)
public class AccountRepositoryTest {
    @Test
    public void signInStoresTheAccountAndCheckSessionRenewsAnExpiredSession() throws Throwable {
        SchoolServiceStandIn standIn = new SchoolServiceStandIn();
        // The returned base address goes to every client call and is later compared with the value
        // stored in the account.
        String base = standIn.start(0);
        AccountRepository repo = new AccountRepository(RuntimeEnvironment.getApplication());
        try { // BasicLoginActivity: a login session, then login in it
            WilmaClient2 client = repo.getApiClient();
            Object[] in = new Object[2]; // [0] session or error, [1] LoginResponse
            // The login call sits inside the session request's onLoginStatus callback, so it runs
            // only after that callback arrives and reuses its r and renew values; both listeners
            // write into the same array, so await sees either the login's result or the first
            // error.
            client.requestLoginSession(listener(in, (r, renew) -> client.login(listener(in, null), base, "teacher", "Teacher-2026", r, renew)), "teacher", base);
            // await returns in[1], the LoginResponse, once in[0] holds the session string used
            // below.
            LoginResponse response = (LoginResponse) await(in);
            assertTrue(response.getRoles().isEmpty()); // so BasicLoginActivity.onLoginSuccess builds the account from the profile
            repo.createAccountFromProfile(response.getUser(), "teacher", "Teacher-2026", response.getRoles(),
                    response.getPhotoBitmap(), response.getSchool(), (String) in[0], base, null);
            assertEquals(1, repo.getAccounts().length);
            SchoolAccount account = repo.getCurrentAccount(); // the one account, found by the app's own lookup
            assertEquals(SyncConfig.syncAuthority, account.getAccount().type);
            // The values read at indices 9, 5 and 3 are matched against the base address, the
            // session and the form key that the login returned.
            assertEquals(base, repo.getUserValue(account, 9));
            assertEquals(in[0], repo.getUserValue(account, 5));
            assertEquals(response.getUser().getFormKey(), repo.getUserValue(account, 3));
            standIn.expireSessions();
            // With the sessions expired, the stored session must fail, so the first DataListener
            // callback has to be onError.
            assertEquals("onError", messages(client, base, repo.getUserValue(account, 5)));
            Object[] renewed = new Object[2]; // checkSession, as SessionDialogs' onSuccess screens call it
            repo.checkSession(account, listener(renewed, null));
            await(renewed); // runs the main looper until a callback came, for at most 5 s
            // The renewed session is written into the account here, so the following read of value
            // 5 returns it rather than the expired one.
            repo.putUserData(AuthenticatorService.allKeys[5], (String) renewed[0], account); // as the re-login flows store it
            assertEquals("onMessagesLoaded", messages(client, base, repo.getUserValue(account, 5)));
        } finally { standIn.stop(); // the accounts outlive this test under Robolectric and would send StartAppTest down the signed-in path
            // Removes every account the repository lists, not only the one created here.
            for (SchoolAccount a : repo.getAccounts()) repo.removeAccount(RuntimeEnvironment.getApplication(), a);
        }
    }
    private static WilmaClient2.LoginListener listener(Object[] out, BiConsumer<String, String> onStatus) {
        return new WilmaClient2.LoginListener() {
            @Override public void onLoginStatus(String r, String renew, int c) { if (onStatus != null) onStatus.accept(r, renew); }
            // out[1] is set before out[0] because await stops polling as soon as out[0] is
            // non-null and then returns out[1].
            @Override public void onLoginSuccess(String s, LoginResponse r, int c) { out[1] = r; out[0] = s; }
            // An error goes into slot 0 as an AssertionError, which both ends the wait and makes
            // await rethrow it on the test thread.
            @Override public void onError(HashMap<String, String> e, int c) { out[0] = new AssertionError(e + " " + c); }
        };
    }
    private static Object await(Object[] out) throws Throwable {
        // Each pass idles the main looper so posted callbacks run, then sleeps 10 ms; after 5000
        // ms the loop gives up with slot 0 still null and the assertion below fails.
        for (long end = System.currentTimeMillis() + 5000; out[0] == null && System.currentTimeMillis() < end; Thread.sleep(10)) ShadowLooper.idleMainLooper();
        assertNotNull("no callback within 5 s", out[0]);
        if (out[0] instanceof AssertionError) throw (AssertionError) out[0];
        // Returns the last slot: for a two-slot array that is the LoginResponse, for a one-slot
        // array the value in slot 0 itself.
        return out[out.length - 1];
    }
    private static String messages(WilmaClient2 client, String base, String session) throws Throwable {
        Object[] first = new Object[1]; // the first DataListener callback's name
        // The proxy records only the first interface method called, skipping Object methods such
        // as toString, and returns null, which suits the listener's void callbacks.
        client.getMessages((WilmaClient2.DataListener) Proxy.newProxyInstance(WilmaClient2.class.getClassLoader(), new Class<?>[]{WilmaClient2.DataListener.class},
                (p, m, a) -> { if (first[0] == null && m.getDeclaringClass() != Object.class) first[0] = m.getName(); return null; }), base, session);
        return (String) await(first);
    }
}
