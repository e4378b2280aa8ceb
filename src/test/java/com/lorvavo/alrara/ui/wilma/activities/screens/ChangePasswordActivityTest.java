/*
 * Tests both ways a password change starts: forced by an expired password during sign-in, and
 * chosen in ChangePasswordActivity by a signed-in user. signIn runs the app's own two-step login
 * against the server, so each test can prove which password the server now accepts. The by-choice
 * tests also check the field rules that keep the send button locked.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import account.AccountRepository;
import app.model2.LoginResponse;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/**
 * Job 8: change the password, forced at sign-in or by choice.
 */
@RunWith(AppRunner.class)
public class ChangePasswordActivityTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Signs in to the stand-in with the app's client; the reply's LoginResult, or the error's id. */
    private static String signIn(String base, String user, String password) {
        WilmaClient2 client = WilmaClient2.getInstance(RuntimeEnvironment.getApplication());
        // A one-slot array holds the answer, because the anonymous listener can only write through
        // an effectively final local.
        String[] out = new String[1];
        WilmaClient2.LoginListener listener = new WilmaClient2.LoginListener() {
            // The first answer is a login session. The listener passes its two strings on to
            // login, whose success or error then fills the slot.
            @Override public void onLoginStatus(String r, String renew, int c) { client.login(this, base, user, password, r, renew); }
            @Override public void onLoginSuccess(String s, LoginResponse r, int c) { out[0] = r.getLoginResult(); }
            // An error records the LoginResult field when it is present, and otherwise the
            // error_json value as text, so a failure still ends the wait.
            @Override public void onError(HashMap<String, String> e, int c) { out[0] = e.containsKey("LoginResult") ? e.get("LoginResult") : String.valueOf(e.get("error_json")); }
        };
        client.requestLoginSession(listener, user, base);
        return SignedIn.await(() -> out[0]);
    }

    @Test
    public void expiredPasswordAtSignInIsChangedAndSignInGoesOnWithTheNewOne() throws Exception {
        SchoolServiceStandIn server = new SchoolServiceStandIn();
        // This test runs its own SchoolServiceStandIn instead of SignedIn, so the student's
        // password can be expired before anyone signs in; the finally block stops it.
        String base = server.start(0);
        try {
            server.expirePassword("student");
            BasicLoginActivity login = StandIn.send(StandIn.signInScreen(base), "student", "Student-2026");

            ShadowActivity shadowLogin = shadowOf(login);
            // The sign-in screen answers the expired password by starting ChangePasswordActivity
            // with forced set, and no old password is typed on that path.
            Intent forced = SignedIn.await(shadowLogin::getNextStartedActivity);
            assertEquals(ChangePasswordActivity.class.getName(), forced.getComponent().getClassName());
            assertTrue(forced.getBooleanExtra("forced", false));
            ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, forced).setup().get();
            type(change, R.id.newPassword, "Student-2027!");
            type(change, R.id.confirmPassword, "Student-2027!");
            change.findViewById(R.id.fab).performClick();

            SignedIn.await(() -> change.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
            // The new password travels back in the result intent.
            assertEquals("Student-2027!", shadowOf(change).getResultIntent().getStringExtra("newPassword"));

            // The result is delivered to the sign-in screen by hand. The screen then goes on to
            // WilmaClient and leaves the new password in AccountRepository.
            shadowLogin.receiveResult(forced, Activity.RESULT_OK, shadowOf(change).getResultIntent());
            Intent main = SignedIn.await(shadowLogin::getNextStartedActivity);
            assertEquals(WilmaClient.class.getName(), main.getComponent().getClassName());
            AccountRepository repo = AccountRepository.getInstance(login);
            assertEquals("Student-2027!", repo.getCurrentPassword());
            assertEquals("Ok", signIn(base, "student", "Student-2027!"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void changeByChoiceChecksTheOldPasswordAndKeepsTheNewOne() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            // When the change is by choice, the new-password field starts disabled and opens only
            // after the old password checks out.
            assertFalse(change.findViewById(R.id.newPassword).isEnabled());
            type(change, R.id.oldPassword, "Teacher-2026");
            type(change, R.id.newPassword, "Teacher-2027!");
            type(change, R.id.confirmPassword, "Teacher-2027!");
            change.findViewById(R.id.fab).performClick();

            SignedIn.await(() -> change.isFinishing() ? true : null);
            assertEquals("Teacher-2027!", s.repo.getCurrentPassword());
            // The server now refuses the old password with a result containing "Failed", and
            // accepts the new one.
            assertTrue(signIn(s.base, "teacher", "Teacher-2026").contains("Failed"));
            assertEquals("Ok", signIn(s.base, "teacher", "Teacher-2027!"));
        }
    }

    @Test
    public void wrongOldPasswordKeepsTheNewFieldsLocked() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            type(change, R.id.oldPassword, "Teacher-2025");
            // A wrong old password is flagged on its own field as soon as it is typed, with no tap
            // needed, and both the new field and the send button stay disabled.
            assertEquals(change.getString(R.string.wilma_password_invalid), String.valueOf(((EditText) change.findViewById(R.id.oldPassword)).getError()));
            assertFalse(change.findViewById(R.id.newPassword).isEnabled());
            assertFalse(change.findViewById(R.id.fab).isEnabled());
        }
    }

    @Test
    public void differingNewPasswordsCannotBeSent() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            type(change, R.id.oldPassword, "Teacher-2026");
            type(change, R.id.newPassword, "Teacher-2027!");
            type(change, R.id.confirmPassword, "Teacher-2028!");
            // Differing entries put the mismatch error on the confirm field and keep send
            // disabled.
            assertEquals(change.getString(R.string.wilma_passwords_match_error), String.valueOf(((EditText) change.findViewById(R.id.confirmPassword)).getError()));
            assertFalse(change.findViewById(R.id.fab).isEnabled());
        }
    }

    @Test
    public void newPasswordTheServerRefusesLeavesTheOldOneInPlace() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
            type(change, R.id.oldPassword, "Teacher-2026");
            type(change, R.id.newPassword, "short");
            type(change, R.id.confirmPassword, "short");
            change.findViewById(R.id.fab).performClick();

            // The server refuses the short password. The error dialog's texts include its code,
            // the screen stays open, and both the repository and the server keep the old password.
            android.app.Dialog error = SignedIn.await(org.robolectric.shadows.ShadowDialog::getLatestDialog);
            assertTrue(app.messages2.ResetPasswordDialogTest.texts(error.getWindow().getDecorView()).contains("passwd-02"));
            assertFalse(change.isFinishing());
            assertEquals("Teacher-2026", s.repo.getCurrentPassword());
            assertEquals("Ok", signIn(s.base, "teacher", "Teacher-2026"));
        }
    }
}
