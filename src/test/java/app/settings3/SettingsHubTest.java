/*
 * Drives the settings screen through SettingsScreen, which opens PreferencesActivity and taps rows
 * by preference key, while a SignedIn session supplies the account the pages read. The first test
 * visits each category page from the top-level list and checks that back returns to the top-level
 * fragment. It then checks that the sign-in and about rows start their activities, and that the
 * about screen's result reveals the developer-tools row. The second test reaches the support
 * page's feature-request link and the schedule page's sync switch and sync-now row, checking the
 * account's sync state through Robolectric's content-resolver shadow.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import androidx.preference.SwitchPreference;
import account.SyncConfig;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.oauth.activities.AuthenticationActivity;
import com.lorvavo.alrara.ui.wilma.activities.others.AboutScreen;
import com.lorvavo.alrara.ui.wilma.activities.screens.FeatureRequests;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import testing.AppRunner;
import testing.SignedIn;

/** Job 66: the settings hub opens each page, and back returns to the list; its own pages support, schedule, encryption. */
@RunWith(AppRunner.class)
public class SettingsHubTest {

    @Test
    public void eachCategoryOpensItsPageAndBackReturnsToTheList() throws Exception {
        // Try-with-resources closes the session when the test ends, also when an assertion fails
        // midway.
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            // Developer tools must start hidden, so the end of this test can show that the result
            // coming back from the about screen is what turns them on.
            assertFalse(SettingsScreen.page(settings).findPreference("devtools").isVisible());
            // Map.of promises no iteration order, so each page is opened from the list and left
            // with back on its own, and no page may rely on another having been visited first.
            Map<String, Class<?>> pages = Map.of("accountsettings", AccountSettingsFragment.class, "accountcustomize", CustomizePreferencesFragment.class,
                    "notifications", NotificationSettingsFragment.class, "homework", HomeworkFragment.class, "schedule", ScheduleFragment.class,
                    "foodmenu", FoodMenuFragment.class, "encryption", EncryptionFragment.class, "advanced", AdvancedPreferencesFragment.class,
                    "support", SupportFragment.class);
            for (Map.Entry<String, Class<?>> page : pages.entrySet()) {
                SettingsScreen.tap(settings, page.getKey());
                assertEquals(page.getValue(), SettingsScreen.page(settings).getClass());
                settings.onBackPressed();
                // Checking the top-level fragment after every back makes sure the next tap finds
                // its key in the list rather than in the page just left.
                assertEquals(PreferencesActivity.PreferencesFragment.class, SettingsScreen.page(settings).getClass());
            }
            SettingsScreen.tap(settings, "authenticate");
            // The sign-in row leaves the settings activity, so it is checked on the next started
            // intent rather than on the shown fragment.
            assertEquals(AuthenticationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

            // About: the logo tapped twelve times there, developer tools show on return.
            SettingsScreen.tap(settings, "about");
            // The about row starts for a result, and this same intent is later handed to
            // receiveResult so the settings screen can match the result to its request.
            Intent about = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(AboutScreen.class.getName(), about.getComponent().getClassName());
            // Robolectric does not launch the started activity, so the about screen is built here
            // from the captured intent.
            Activity aboutScreen = Robolectric.buildActivity(AboutScreen.class, about).setup().get();
            for (int i = 0; i < 12; i++) aboutScreen.findViewById(R.id.imageView).performClick();
            // Whatever result code the about screen set after the twelve taps goes back to the
            // settings screen, with no data.
            shadowOf(settings).receiveResult(about, shadowOf(aboutScreen).getResultCode(), null);
            assertTrue(SettingsScreen.page(settings).findPreference("devtools").isVisible());
            SettingsScreen.tap(settings, "devtools");
            assertEquals(DeveloperToolsFragment.class, SettingsScreen.page(settings).getClass());
        }
    }

    @Test
    public void supportOpensFeatureRequestsAndScheduleStartsASync() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = SettingsScreen.open();

            SettingsScreen.tap(settings, "support");
            SettingsScreen.tap(settings, "support_requests");
            assertEquals(FeatureRequests.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
            settings.onBackPressed();

            // Background sync is on since sign-in; the switch turns it off.
            SettingsScreen.tap(settings, "schedule");
            SwitchPreference autoSync = SettingsScreen.page(settings).findPreference("schedule_autosync");
            assertTrue(autoSync.isChecked());
            SettingsScreen.tap(settings, "schedule_autosync");
            assertFalse(autoSync.isChecked());
            // The switch is also checked on the platform's sync flag for the signed-in account, so
            // a switch that only changed its own look would fail here.
            assertFalse(ContentResolver.getSyncAutomatically(s.account.getAccount(), SyncConfig.packageName));
            SettingsScreen.tap(settings, "schedule_syncnow");
            ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(s.account.getAccount(), SyncConfig.packageName);
            // Sync-now must record exactly one sync request for the account on the shadow content
            // resolver.
            assertEquals(1, sync.syncRequests);
        }
    }
}
