/*
 * Drives the password-reset sheet opened from the sign-in screen. openResetSheet finds the sheet
 * before each test, and send fills and submits it. Each test then checks which of the sheet's
 * forms is visible, or whether an error dialog tagged "FragmentDialog" appeared. The three cases
 * are a matching user and address, an address the server rejects, and an address refused before
 * any request. texts flattens a view tree to its text so error messages can be searched.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/**
 * Job 9: ask for a password reset from the sign-in screen's "forgot password".
 */
@RunWith(AppRunner.class)
public class ResetPasswordDialogTest {
    /**
     * Gives each test a sign-in screen through signInScreen.
     */
    @Rule public final StandIn standIn = new StandIn();
    private BasicLoginActivity login;
    private Dialog sheet;

    @Before
    public void openResetSheet() throws Exception {
        login = standIn.signInScreen();
        login.findViewById(R.id.forgot_password).performClick();
        // The click only schedules the dialog fragment's transaction; idling the main looper runs
        // it, so the fragment is present when it is looked up below.
        ShadowLooper.idleMainLooper();
        // orElseThrow fails the setup when no ResetPasswordDialog was added, instead of leaving
        // sheet null for every test.
        sheet = ((DialogFragment) login.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ResetPasswordDialog).findFirst().orElseThrow()).getDialog();
    }

    private void send(String email, String username) {
        ((EditText) sheet.findViewById(R.id.email)).setText(email);
        ((EditText) sheet.findViewById(R.id.username)).setText(username);
        // Only the click happens here; the callers wait for results themselves where the outcome
        // does not come at once.
        sheet.findViewById(R.id.buttonDone).performClick();
    }

    @Test
    public void resetForAKnownUserAndAddressShowsTheSentView() {
        send("liisa.laine@example.com", "guardian");
        SignedIn.await(() -> sheet.findViewById(R.id.successform).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(View.GONE, sheet.findViewById(R.id.resetform).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.buttonDone).getVisibility());
    }

    @Test
    public void addressNotOfThatUserShowsTheServersErrorAndKeepsTheForm() {
        send("someone.else@example.com", "guardian");
        DialogFragment error = SignedIn.await(() -> (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("FragmentDialog"));
        // The error dialog's text must include the server's code "reset-01". The same flattened
        // text is the failure message, so a mismatch shows what was displayed.
        assertTrue(texts(error.getDialog().getWindow().getDecorView()), texts(error.getDialog().getWindow().getDecorView()).contains("reset-01"));
        assertEquals(View.GONE, sheet.findViewById(R.id.successform).getVisibility());
        assertTrue(sheet.findViewById(R.id.buttonDone).isEnabled());
    }

    @Test
    public void malformedAddressIsRefusedBeforeSending() {
        send("not-an-address", "guardian");
        EditText email = sheet.findViewById(R.id.email);
        // The local check sets the field error during the click itself, so no waiting is needed
        // before reading it.
        assertEquals(login.getString(R.string.email_error), String.valueOf(email.getError()));
        assertTrue(sheet.findViewById(R.id.buttonDone).isEnabled());
        // Idling first lets any queued transaction run, so the null below means no error dialog
        // was shown, not one still pending.
        ShadowLooper.idleMainLooper();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("FragmentDialog"));
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A TextView, EditTexts and buttons included, adds its text and a newline. A ViewGroup
        // recurses into its children in order, depth first. Any other view adds nothing.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
