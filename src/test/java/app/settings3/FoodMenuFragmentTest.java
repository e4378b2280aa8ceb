/*
 * Checks the food menu settings page: hiding past days, a provider request sent as a mail intent,
 * and the two food pass entries opening their screens. Each test builds PreferencesActivity
 * directly. The open helper clicks the foodmenu entry and reads the fragment from the content
 * container again after the click. FoodJobs.setUp runs before every test.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import app.chat.FoodJobs;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.ceepos.activities.SignInActivity;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/** Job 56: settings → food menu: hide past days, ask for a new provider by mail, the food passes. */
@RunWith(AppRunner.class)
public class FoodMenuFragmentTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    /**
     * Returns the fragment that sits in R.id.content after the click and the looper idle, not the
     * top-level page that was there before.
     */
    static PreferenceFragmentCompat open(PreferencesActivity activity) {
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content)).findPreference("foodmenu").performClick();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Searches the view tree depth-first and returns the first EditText, or null when there is
     * none; the request dialog's input is found this way, without an id.
     */
    static EditText editText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void hidesPastDaysAndMailsAProviderRequest() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            PreferenceFragmentCompat food = open(activity);
            SwitchPreference hide = food.findPreference("food_hide_expired");
            assertTrue(hide.isChecked()); // unset means hidden
            hide.performClick();
            // One click stores false for the current user and unchecks the switch.
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.custFtdHideExpiredKey));
            assertEquals(false, hide.isChecked());

            food.findPreference("requestprovider").performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText input = editText(dialog.getWindow().getDecorView());
            input.setText("Hill school kitchen & café");
            // Confirming the dialog builds a SENDTO mail intent. The address part is read in
            // decoded form, so the ampersand and é in the typed text compare exactly as typed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            String address = mail.getData().getSchemeSpecificPart(); // decoded
            assertTrue(address, address.startsWith("support@app.example?subject="));
            // The typed text becomes the body unchanged, after the subject query.
            assertTrue(address, address.endsWith("&body=Hill school kitchen & café"));
        }
    }

    @Test
    public void foodPassesOpenTheCardSetupAndThePaymentSignIn() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            PreferenceFragmentCompat food = open(activity);
            // The food pass entry is expected to start FoodCardSetup.
            food.findPreference("foodpass").performClick();
            assertEquals(FoodCardSetup.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            food.findPreference("ceepos_foodpass").performClick(); // no payment service session yet
            assertEquals(SignInActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
