/*
 * Signs the principal in through BasicLoginActivity and answers the MFA sheet that follows the
 * password. The right code must start WilmaClient and store the account with the session cookie
 * under mfaCookiesKey. A wrong code must put an error on the field, start nothing and store no
 * account. sheet finds the showing MfaDialog among the activity's fragments, and SignedIn.await
 * polls until it appears.
 */
package mfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import account.AccountRepository;
import account2.SchoolAccount;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import com.lorvavo.alrara.ui.activities.WilmaClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/** Job 6: the MFA code asked after the password, from BasicLoginActivity. */
@RunWith(AppRunner.class)
public class MfaDialogTest {
    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void theRightCodeFinishesTheSignIn() {
        BasicLoginActivity activity = standIn.signIn("principal", "Principal-2026");
        View sheet = SignedIn.await(() -> sheet(activity));
        ((EditText) sheet.findViewById(R.id.otpCode)).setText("482913");
        Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
        AccountRepository repo = AccountRepository.getInstance(activity);
        SchoolAccount account = repo.getCurrentAccount();
        assertEquals("Korhonen Mikko", repo.getUserValue(account, 0));
        // The stored MFA cookies must begin with the server's session cookie name, which shows the
        // new session was kept.
        assertTrue(repo.getUserString(account, AuthenticatorService.mfaCookiesKey).startsWith(SchoolServiceStandIn.SESSION_COOKIE + "="));
    }

    @Test
    public void aWrongCodeIsShownOnTheCodeAndTheSheetStays() {
        BasicLoginActivity activity = standIn.signIn("principal", "Principal-2026");
        View sheet = SignedIn.await(() -> sheet(activity));
        EditText code = sheet.findViewById(R.id.otpCode);
        code.setText("111111");
        // This waits until the field carries an error, which arrives only after the server refuses
        // the code.
        SignedIn.await(() -> code.getError());
        assertEquals(activity.getString(R.string.invalid_mfa_code), code.getError().toString());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Zero accounts means a refused code leaves nothing stored.
        assertEquals(0, AccountRepository.getInstance(activity).getAccounts().length);
    }

    private static View sheet(BasicLoginActivity activity) {
        // Only an MfaDialog whose dialog is showing counts. Returning null otherwise keeps await
        // polling.
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MfaDialog)
                .map(f -> ((MfaDialog) f).getDialog()).filter(d -> d != null && d.isShowing())
                .map(d -> (View) d.findViewById(R.id.bgroot)).findFirst().orElse(null);
    }
}
