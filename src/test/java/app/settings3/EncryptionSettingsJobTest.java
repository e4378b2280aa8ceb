/*
 * Switches encryption on for a teacher and checks that the switch, the stored per-account flag and
 * the key published on the server all agree afterwards. AndroidKeyStoreStandIn is installed before
 * signing in and the server is brought online before the tap, because turning encryption on signs
 * in again, makes and publishes keys, and only then shows the switch checked.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.SwitchPreference;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import stubs.server.AndroidKeyStoreStandIn;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 66, the encryption page: switching encryption on signs in again, makes the keys and publishes them, and only then shows the switch on. */
@RunWith(AppRunner.class)
public class EncryptionSettingsJobTest {

    @Test
    public void switchingEncryptionOnMakesAndPublishesTheKeys() throws Exception {
        AndroidKeyStoreStandIn.install();
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "encryption");
            SwitchPreference on = SettingsScreen.page(settings).findPreference("enc_enabled");
            assertEquals(false, on.isChecked());
            SettingsScreen.tap(settings, "enc_enabled");
            // The switch turns on only after that work finishes, so the test polls for it.
            MainScreen.await(() -> on.isChecked() ? true : null);
            assertEquals("true", s.repo.getUserString(s.account, AuthenticatorService.encEnabledKey));
            // The published key is looked up by kc- followed by a user value read from the
            // account.
            assertTrue(s.server.publishedKey("kc-" + s.repo.getUserValue(s.account, 2)) != null);
        }
    }
}
