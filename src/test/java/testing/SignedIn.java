package testing;

import static org.junit.Assert.assertNotNull;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model2.LoginResponse;
import app.model2.Role;
import app.wilma.WilmaClient2;
import java.util.HashMap;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;
import stubs.server.SchoolServiceStandIn;

/**
 * Shared by the job tests: the stand-in school service on 127.0.0.1 with one user signed in and
 * stored the way BasicLoginActivity.onLoginSuccess stores it (under the server address as the list gives it, ending in "/") (one account per matching role, or
 * one from the profile). Close it to stop the server and remove the accounts.
 */
public final class SignedIn implements AutoCloseable {
    public final SchoolServiceStandIn server = new SchoolServiceStandIn();
    public final String base;
    public final AccountRepository repo;
    public final SchoolAccount account;

    private SignedIn(String user, String password) throws Exception {
        base = server.start(0);
        repo = AccountRepository.getInstance(RuntimeEnvironment.getApplication());
        WilmaClient2 client = repo.getApiClient();
        Object[] in = new Object[2]; // [0] session or error, [1] LoginResponse
        // The login starts from the session request's status callback, using its r and renew
        // values. The inner listener gets a null onStatus, so its own status reports start nothing
        // more. Both listeners write into the same array.
        client.requestLoginSession(listener(in, (r, renew) -> client.login(listener(in, null), base, user, password, r, renew)), user, base);
        LoginResponse response = (LoginResponse) await(() -> in[0] == null ? null : in[1] != null ? in[1] : fail(in[0]));
        String session = (String) in[0];
        // With no roles, one account is built from the profile. Otherwise each role whose form key
        // matches the user's gets its own account, so if no role matches, none is created.
        if (response.getRoles().isEmpty()) {
            repo.createAccountFromProfile(response.getUser(), user, password, response.getRoles(), response.getPhotoBitmap(), response.getSchool(), session, base + "/", null);
        } else {
            for (Role role : response.getRoles()) {
                if (role.getFormKey().equals(response.getUser().getFormKey())) {
                    repo.createAccount(role, user, password, response.getRoles(), response.getPhotoBitmap(), response.getSchool(), session, base + "/", null);
                }
            }
        }
        account = repo.getCurrentAccount();
    }

    /** Starts the stand-in and signs in one of its users (see stubs/server/school-data.json). */
    public static SignedIn as(String user, String password) throws Exception {
        return new SignedIn(user, password);
    }

    /** The current session cookie of the signed-in account. */
    public String session() {
        return repo.getUserValue(account, 5);
    }

    @Override
    public void close() {
        server.stop();
        // This removes every account in the repository, not only the ones this sign-in made.
        removeAccounts();
    }

    /** Points the backend and push backend addresses of developer tools at the stand-in, as a developer sets them. */
    public void useBackend() {
        useBackend(server);
    }

    public static void useBackend(SchoolServiceStandIn server) {
        // commit writes synchronously, so both addresses are stored before the test goes on.
        new PreferenceStore(RuntimeEnvironment.getApplication()).getPreferences().edit().putString(PreferenceStore.PreferenceKeys.wbpUrlKey, server.backendUrl())
                .putString(PreferenceStore.PreferenceKeys.wnsUrlKey, server.pushUrl()).commit();
    }

    static void removeAccounts() {
        AccountRepository repo = AccountRepository.getInstance(RuntimeEnvironment.getApplication());
        for (SchoolAccount a : repo.getAccounts()) repo.removeAccount(RuntimeEnvironment.getApplication(), a);
    }

    /** Runs the main looper until the value is there, for at most 20 s (network replies come on other threads; CI machines are slow). */
    public static <T> T await(Supplier<T> value) {
        T result = null;
        // The supplier is checked before each pass and once more after the deadline, so a value
        // that arrives in the last pass still counts. For example, a value ready at the third
        // check comes back after two idle-and-sleep passes, about 20 ms.
        for (long end = System.currentTimeMillis() + 20000; (result = value.get()) == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            // On interrupt the flag is set again and the loop ends with result still null, so the
            // assertion below fails.
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        assertNotNull("nothing within 20 s", result);
        return result;
    }

    private static Object fail(Object error) {
        // It returns Object only so it fits the await supplier's conditional expression; it always
        // throws.
        throw new AssertionError("sign-in failed: " + error);
    }

    private static WilmaClient2.LoginListener listener(Object[] out, java.util.function.BiConsumer<String, String> onStatus) {
        return new WilmaClient2.LoginListener() {
            @Override public void onLoginStatus(String r, String renew, int c) { if (onStatus != null) onStatus.accept(r, renew); }
            // in[1] is written before in[0] because the await supplier treats in[0] without in[1]
            // as an error.
            @Override public void onLoginSuccess(String s, LoginResponse r, int c) { out[1] = r; out[0] = s; }
            // An error sets only in[0], to the map and code as text, and the await supplier turns
            // that into a test failure.
            @Override public void onError(HashMap<String, String> e, int c) { out[0] = e + " " + c; }
        };
    }
}
