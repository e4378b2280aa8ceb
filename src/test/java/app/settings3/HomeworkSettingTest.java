/*
 * Opens the homework page for a student and checks that sharing homework with classmates starts
 * checked, with true stored for the current user, and that one tap unchecks it and stores false.
 * It also checks that the page is a HomeworkFragment titled Homework in the action bar.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.SwitchPreference;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import testing.AppRunner;
import testing.SignedIn;

/** Job 69: homework shared with classmates, on by default, switched off from settings. */
@RunWith(AppRunner.class)
public class HomeworkSettingTest {

    @Test
    public void sharingWithClassmatesIsOnByDefaultAndSwitchesOff() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "homework");
            assertTrue(SettingsScreen.page(settings) instanceof HomeworkFragment);
            assertEquals("Homework", settings.getSupportActionBar().getTitle().toString());
            SwitchPreference share = SettingsScreen.page(settings).findPreference("share_roommates");
            // The default holds in both the switch and the stored string before any tap.
            assertTrue(share.isChecked());
            assertEquals("true", s.repo.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey));

            SettingsScreen.tap(settings, "share_roommates");
            assertFalse(share.isChecked());
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.hwVisibleToClassmatesKey));
        }
    }
}
