/*
 * Drives BasicLoginActivity against the test school server that the StandIn rule starts for each
 * test. The tests cover a guardian who signs in and gets one account plus a child, and a wrong
 * password that marks both fields and stores nothing. They also check that forgot-password after a
 * failure opens ResetPasswordDialog, and that an unreachable server shows a retry sheet, which
 * succeeds once the server is back on the same port. The last test checks that, with no name
 * passed in, the screen title is fetched from the server. Sign-in runs in the background, so every
 * outcome is polled through SignedIn.await.
 */
package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import account.AccountRepository;
import account2.SchoolAccount;
import app.messages2.ResetPasswordDialog;

import com.lorvavo.alrara.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/** Job 5: sign in with username and password; one account per role of the user's form key, then the main screen. */
@RunWith(AppRunner.class)
public class BasicLoginTest {
    /**
     * The rule owns the server; its base field is the URL the sign-in screens are pointed at.
     */
    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void guardianSignsInAndGetsAnAccountForTheOwnRole() {
        BasicLoginActivity activity = standIn.signIn("guardian", "Guardian-2026");
        // The next activity is started only after the background sign-in ends, so it is polled
        // for.
        Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        AccountRepository repo = AccountRepository.getInstance(activity);
        assertEquals(1, repo.getAccounts().length);
        SchoolAccount account = repo.getCurrentAccount();
        assertEquals("Laine Liisa", repo.getUserValue(account, 0));
        assertEquals("4", repo.getUserValue(account, 1));
        // User value 9 must hold the base URL of the server the account signed in to.
        assertEquals(standIn.base, repo.getUserValue(account, 9));
        // The existing comment gives the reason: the guardian's form key lists a child beside the
        // guardian's own role, so exactly one child is stored.
        assertEquals(1, repo.getChildren(account).size()); // the child beside the guardian's own role
    }

    @Test
    public void aWrongPasswordIsShownOnBothFields() {
        // The password differs from the correct one only in its first letter's case, which the
        // server rejects.
        BasicLoginActivity activity = standIn.signIn("teacher", "teacher-2026");
        EditText password = activity.findViewById(R.id.password);
        SignedIn.await(() -> password.getError());
        assertEquals(activity.getString(R.string.wilma_check_again), password.getError().toString());
        assertEquals(activity.getString(R.string.wilma_check_again), ((EditText) activity.findViewById(R.id.username)).getError().toString());
        // The password field is enabled again, so the user can correct it and retry.
        assertTrue(password.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed sign-in leaves no account behind.
        assertEquals(0, AccountRepository.getInstance(activity).getAccounts().length);
    }

    @Test
    public void afterAWrongPasswordForgotPasswordOpensTheResetSheet() {
        BasicLoginActivity activity = standIn.signIn("teacher", "teacher-2026");
        EditText password = activity.findViewById(R.id.password);
        SignedIn.await(() -> password.getError());
        // a tap, which a disabled button would not take
        ShadowView.clickOn(activity.findViewById(R.id.forgot_password));
        // The dialog fragment is committed through the main looper, so the looper is idled before
        // the fragments are looked up.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ResetPasswordDialog));
    }

    @Test
    public void anUnreachableServerOffersTryAgainWhichSignsIn() throws Exception {
        // The port is everything after the last colon of the base URL; a base ending in ":8123"
        // gives 8123. It is kept so the server can be restarted on the same port.
        int port = Integer.parseInt(standIn.base.substring(standIn.base.lastIndexOf(':') + 1));
        // The screen is opened while the server is still up; the form is filled only after the
        // server stops.
        BasicLoginActivity activity = standIn.signInScreen();
        standIn.server.stop();
        StandIn.send(activity, "teacher", "Teacher-2026");
        // Waits for a dialog that is both created and showing, the retry sheet.
        Dialog sheet = SignedIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        // The form stays usable while the sheet is open.
        assertTrue(((EditText) activity.findViewById(R.id.password)).isEnabled());
        // Restarting on the same port keeps the URL the activity already holds valid.
        standIn.server.start(port);
        sheet.findViewById(R.id.buttonDone).performClick();
        Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
        // Only the retry's sign-in stored an account; the failed attempt added none.
        assertEquals(1, AccountRepository.getInstance(activity).getAccounts().length);
    }

    @Test
    public void withoutANameTheTitleComesFromTheServer() {
        // Only serverurl is passed, with no server name, so the screen has to ask the server for
        // its title.
        BasicLoginActivity activity = Robolectric.buildActivity(BasicLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BasicLoginActivity.class).putExtra("serverurl", standIn.base)).setup().get();
        // Waits until the title shows the name the test server reports.
        SignedIn.await(() -> activity.getTitle().toString().equals("Example Comprehensive School") ? activity : null);
    }
}
