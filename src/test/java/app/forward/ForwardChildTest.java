/*
 * Signs a guardian in, creates a child account on the server, then forwards it from account
 * settings to another guardian and checks what the server stored. forwardTo opens settings and
 * clicks through account settings to Forward. It then fills the receiver's user name and password
 * into the dialog's first two text fields and returns the next dialog, the child list sheet.
 * Tapping the child on that sheet sends the forward. The key store installed by the @Before method
 * must be in place, since the forwarded data is encrypted for a key chain.
 */
package app.forward;

import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.click;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.clickable;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.createChild;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model2.ChildAccount;

import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.AndroidKeyStoreStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 63: from account settings, a guardian forwards a child account to another guardian, encrypted for the child's key chain. */
@RunWith(AppRunner.class)
public class ForwardChildTest {

    @Before
    public void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void guardianForwardsTheChildAccountToAnotherGuardian() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccount child = createChild(s);
            Dialog sheet = forwardTo("parent", "Parent-2026");
            // The child's row is found among the sheet's clickable views by its user name and
            // tapped, which sends the forward.
            SignedIn.await(() -> clickable(sheet.getWindow().getDecorView(), child.getChildUsername())).performClick();
            // Polls the server's copy of the child until forwardedTo appears, then returns that
            // copy for the checks below.
            JsonObject kept = SignedIn.await(() -> s.server.childAccount(child.getChildUsername()).has("forwardedTo") ? s.server.childAccount(child.getChildUsername()) : null);
            assertEquals("parent", kept.get("forwardedTo").getAsString());
            String data = kept.get("forwardData").getAsString();
            // encrypted for the key chain's key, which this app published before the dialog opened
            assertTrue(data, data.contains("\"encryptMethod\":") && data.contains("\"recipientKeychains\":[\"kc-202\"]"));
            // The forwarded data must not hold the sender's base address in plain text.
            assertFalse(data.contains(s.base));
            // The sheet must close after a successful forward.
            SignedIn.await(() -> sheet.isShowing() ? null : true);
        }
    }

    /** The refusal's error sheet offers "Try again", which loads the child list anew. */
    @Test
    public void aReceiverWhoseSignInIsWrongGetsNothing() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccount child = createChild(s);
            Dialog sheet = forwardTo("parent", "Wrong-2026");
            SignedIn.await(() -> clickable(sheet.getWindow().getDecorView(), child.getChildUsername())).performClick();
            TextView guidance = sheet.findViewById(R.id.guidance);
            // The wait ends once the guidance text shows the forward_child_guidance string; the
            // sheet stays open and nothing is forwarded.
            SignedIn.await(() -> guidance.getText().toString().equals(sheet.getContext().getString(R.string.forward_child_guidance)) ? true : null);
            assertTrue(sheet.isShowing());
            assertFalse(s.server.childAccount(child.getChildUsername()).has("forwardedTo"));
            // the error sheet's "Try again" asks the server for the child list again
            Dialog error = SignedIn.await(() -> ShadowDialog.getLatestDialog() != sheet ? ShadowDialog.getLatestDialog() : null);
            // Renaming the child on the server before the tap shows whether the list is fetched
            // anew rather than reused.
            s.server.childAccount(child.getChildUsername()).addProperty("childName", "Renamed");
            error.findViewById(R.id.buttonDone).performClick();
            // The row must show the new first name with the unchanged surname.
            SignedIn.await(() -> clickable(sheet.getWindow().getDecorView(), "Renamed " + child.getChildSurname()));
        }
    }

    /** Account settings, Forward: the receiver's user name and password, then the child list sheet. */
    static Dialog forwardTo(String user, String password) {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings, settings.getString(R.string.pref_accountsettings));
        click(settings, settings.getString(R.string.account_settings_fragment_forward));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fields are gathered depth-first, so index 0 and 1 are the first two in layout order:
        // user name, then password.
        List<EditText> fields = editTexts(ask.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns the first dialog other than the credentials dialog, once one shows.
        return SignedIn.await(() -> ShadowDialog.getLatestDialog() != ask ? ShadowDialog.getLatestDialog() : null);
    }

    static List<EditText> editTexts(View v, List<EditText> out) {
        // Appends into out and returns that same list, so one list gathers the fields of the whole
        // view tree.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) editTexts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
