/*
 * Enables developer mode, opens the developer tools page and types the backend and push backend
 * addresses into text dialogs. It checks that the backend address reaches both the stored
 * preference and WilmaClient2's base URL. With both addresses aimed at the test server, it then
 * shares the session. A wrong password puts an error on the field; the right one signs in again
 * and opens a chooser whose inner intent carries JSON with the server and session. The last tap
 * checks that the key cleaner screen opens.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import app.wilma.WilmaClient2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.lorvavo.alrara.ui.wilma.activities.utilities.NotifyKeysCleaner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;
import testing.AppRunner;
import testing.SignedIn;

/** Job 72: developer tools: the backend and push backend addresses typed in, the session shared after the password, the key cleaner. */
@RunWith(AppRunner.class)
public class DeveloperToolsTest {

    /**
     * The developer page is reached only after the developerMode flag is written to the client's
     * preferences, which is done before settings is opened.
     */
    private static PreferencesActivity openDevTools() {
        WilmaClient2.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit().putBoolean("developerMode", true).apply();
        PreferencesActivity settings = SettingsScreen.open();
        SettingsScreen.tap(settings, "devtools");
        return settings;
    }

    @Test
    public void theBackendAddressIsSetAndTheSessionSharedAfterThePassword() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = openDevTools();
            SettingsScreen.tap(settings, "wbp_url");
            androidx.appcompat.app.AlertDialog address = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) address.findViewById(android.R.id.edit)).setText(s.server.backendUrl());
            // The positive button commits the typed address; idling the looper lets the change
            // reach both the store and the client before the asserts.
            address.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(s.server.backendUrl(), new PreferenceStore(settings).getPreferences().getString(PreferenceStore.PreferenceKeys.wbpUrlKey, null));
            assertEquals(s.server.backendUrl(), WilmaClient2.getInstance(settings).getBaseUrl());
            SettingsScreen.tap(settings, "wns_url");
            address = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) address.findViewById(android.R.id.edit)).setText(s.server.pushUrl());
            address.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            com.lorvavo.alrara.ui.wilma.activities.utilities.NotifyKeysCleanerTest.register(s, "this-phone"); // answered by the push backend alone

            // The current session is kept so that it can later be shown to differ from the shared
            // one, proving sharing signed in again.
            String before = s.session();
            SettingsScreen.tap(settings, "sendsession");
            Dialog password = ShadowDialog.getLatestDialog();
            EditText field = password.findViewById(R.id.subjectWriter);
            field.setText("wrong");
            password.findViewById(R.id.buttonDone).performClick();
            // A wrong password leaves the dialog open with an error on the field, so the same
            // field and button are reused for the second try.
            assertEquals(settings.getString(R.string.wilma_password_invalid), field.getError().toString());
            field.setText("Teacher-2026");
            password.findViewById(R.id.buttonDone).performClick();
            // The share is wrapped in a chooser, so the actual share intent is taken from its
            // EXTRA_INTENT.
            Intent chooser = SignedIn.await(() -> shadowOf(settings).getNextStartedActivity());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            JsonObject shared = JsonParser.parseString(share.getStringExtra(Intent.EXTRA_TEXT)).getAsJsonObject();
            assertEquals(s.base + "/", shared.get("server").getAsString());
            String session = shared.get("session").getAsString(); // a fresh one, from signing in again
            // The session itself is the assertion message, so a failure shows what was shared.
            assertTrue(session, session.startsWith("Wilma2SID=") && !session.equals(before));

            SettingsScreen.tap(settings, "cleatnotifkeys");
            assertEquals(NotifyKeysCleaner.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
