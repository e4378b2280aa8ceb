package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import account.AccountRepository;
import account2.SchoolAccount;
import com.lorvavo.alrara.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import prefs.PreferenceStore;
import stubs.server.ChildSignInRoutes;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.SignedIn;

/**
 * Job 11: a child account signs in (as the QR code starts it), first setting its own password.
 * The child server is the string R.string.alrara_child_wilmaserver, read through the activity's
 * Resources; the test gives the activity Resources in which it names the stand-in.
 */
@RunWith(AppRunner.class)
public class ChildLoginActivityTest {
    private final SchoolServiceStandIn server = new SchoolServiceStandIn();
    private String base;
    private String child;

    public ChildLoginActivityTest() throws Exception { }

    @Before
    public void start() throws Exception {
        base = server.start(0);
        new PreferenceStore(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString(PreferenceStore.PreferenceKeys.wbpUrlKey, server.backendUrl()).commit();
        child = ChildSignInRoutes.addChildAccount(server, "guardian", "pupil", "Given-by-mum1");
    }

    @After
    public void stop() { server.stop(); }

    /** Starts the screen from intent with the child server pointed at the stand-in. */
    private ChildLoginActivity open(Intent intent) {
        ActivityController<ChildLoginActivity> controller = Robolectric.buildActivity(ChildLoginActivity.class, intent);
        Resources res = controller.get().getResources();
        Resources pointed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.alrara_child_wilmaserver ? base : super.getString(id);
            }
        };
        ReflectionHelpers.setField(AppCompatActivity.class, controller.get(), "mResources", pointed);
        return controller.setup().get();
    }

    private Intent fromQr(String password) {
        return new Intent(RuntimeEnvironment.getApplication(), ChildLoginActivity.class).putExtra("username", child).putExtra("password", password);
    }

    private static void type(ChildLoginActivity a, String first, String second) {
        ((EditText) a.findViewById(R.id.username)).setText(first);
        ((EditText) a.findViewById(R.id.password)).setText(second);
        a.findViewById(R.id.report).performClick();
    }

    @Test
    public void firstSignInSetsTheChildsOwnPasswordAndOpensTheMainScreen() {
        ChildLoginActivity login = open(fromQr("Given-by-mum1"));
        android.widget.TextView title = login.findViewById(R.id.textView11);
        SignedIn.await(() -> login.getString(R.string.wilma_change_password).contentEquals(title.getText()) ? true : null);

        type(login, "Aino-own-pass2", "Aino-own-pass2");
        Intent main = SignedIn.await(shadowOf(login)::getNextStartedActivity);
        assertEquals(WilmaClient.class.getName(), main.getComponent().getClassName());
        AccountRepository repo = AccountRepository.getInstance(login);
        SchoolAccount account = repo.getCurrentAccount();
        assertEquals(base, repo.getUserValue(account, 9));
        assertEquals("Aino-own-pass2", repo.getEncryptedPassword(account));
    }

    @Test
    public void differingNewPasswordsAreNotSent() {
        ChildLoginActivity login = open(fromQr("Given-by-mum1"));
        android.widget.TextView title = login.findViewById(R.id.textView11);
        SignedIn.await(() -> login.getString(R.string.wilma_change_password).contentEquals(title.getText()) ? true : null);

        type(login, "Aino-own-pass2", "Aino-own-pass3");
        assertEquals(login.getString(R.string.wilma_passwords_match_error), String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        assertFalse(login.findViewById(R.id.progressBar2).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void wrongPasswordIsMarkedOnTheFields() {
        ChildLoginActivity login = open(fromQr("not-the-one"));
        EditText password = login.findViewById(R.id.password);
        SignedIn.await(password::getError);
        assertEquals(login.getString(R.string.wilma_check_again), String.valueOf(password.getError()));
        assertEquals(0, AccountRepository.getInstance(login).getAccounts().length);
    }
}
