/*
 * Drives the advanced settings page under Robolectric with a signed-in test account. Picking a
 * language saves it, updates the entry's summary and asks for a restart, which the test follows
 * through SplashScreen, MainActivity and WilmaClient. The server-address check runs four ways:
 * against a reachable backend, against one held silent, against a stopped one, and against one
 * that lists no servers. Each test scopes its SignedIn session with try-with-resources, so the
 * session is closed even when an assertion fails. Waits use SignedIn.await with a lambda that
 * returns null until its condition holds.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.activities.MainActivity;
import com.lorvavo.alrara.ui.activities.SplashScreen;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 70: the advanced page: the app language (then a restart), the server-address check again. */
@RunWith(AppRunner.class)
public class AdvancedSettingsTest {

    /**
     * Reads the text of the dialogMessage view. The cast assumes the dialog's layout has a
     * TextView with that id.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.dialogMessage)).getText().toString();
    }

    @Test
    public void suomiIsChosenAndTheAppRestartsInFinnish() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "advanced");
            SettingsScreen.tap(settings, "lang");
            AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 1 is the second entry of the language list; the assertions below show that this
            // entry stores "fi" and is summarised as "Suomi".
            shadowOf(languages.getListView()).performItemClick(1);
            // Runs the handlers the click posted, so the preference write and the restart dialog
            // are done before the assertions read them.
            ShadowLooper.idleMainLooper();
            assertEquals("fi", new PreferenceStore(settings).getPreferences().getString(PreferenceStore.PreferenceKeys.LANGUAGE, null));
            assertEquals("Suomi", SettingsScreen.page(settings).findPreference("lang").getSummary().toString());

            // The restart prompt is now the newest dialog, so getLatestDialog no longer returns
            // the language list.
            Dialog restart = ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(R.string.restart_needed_langchange), message(restart));
            // Closing the prompt is what starts SplashScreen and finishes the settings activity,
            // as the next three lines check.
            restart.findViewById(R.id.buttonClose).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
            assertTrue(settings.isFinishing());

            // the restart: splash screen, start gate, main screen, which now greets in Finnish
            MessagesOnServer.online(s);
            // The recorded splash intent is fed to a real SplashScreen, and its next started
            // activity is the gate intent for MainActivity.
            Intent gate = shadowOf(Robolectric.buildActivity(SplashScreen.class, next).setup().get()).getNextStartedActivity();
            MainActivity start = Robolectric.buildActivity(MainActivity.class, gate).setup().get();
            // The gate starts the main screen later rather than inside setup, so the intent is
            // polled with await instead of read once.
            Intent main = SignedIn.await(() -> shadowOf(start).getNextStartedActivity());
            WilmaClient home = Robolectric.buildActivity(WilmaClient.class, main).setup().get();
            // The lambda returns null until the window's text holds the Finnish greeting, which
            // keeps await polling.
            MainScreen.await(() -> MainScreen.text(home.getWindow().getDecorView()).contains("Tervetuloa, ") ? home : null);
        }
    }

    /** The advanced settings page, the account still holding the school's address from before it moved. */
    static PreferencesActivity advancedPageOfAMovedSchool(SignedIn s) {
        // The backend is set before the page opens, so the check below runs against this session's
        // server.
        s.useBackend();
        PreferencesActivity settings = SettingsScreen.open();
        SettingsScreen.tap(settings, "advanced");
        // Overwrites the address held at keys[9] with the former host after the page is open. The
        // passing check later expects s.base + "/" there.
        s.repo.putUserData(s.repo.keys[9], "https://wilma.oldtown.example/", s.account);
        return settings;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = stubs.server.AccountManagerStandIn.class)
    public void theServerAddressCheckAsksForARestartWhenItPasses() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = advancedPageOfAMovedSchool(s);
            Dialog progress;
            // While the monitor is held, idling the main looper by 300 ms of virtual time lets the
            // delayed display of the progress sheet fire before any reply can end the check.
            synchronized (s.server) { // the server answers nothing while held: the check takes longer than 300 ms
                SettingsScreen.tap(settings, "saas_migration");
                // its progress sheet shows and can't be cancelled
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                progress = ShadowDialog.getLatestDialog();
                assertEquals(settings.getString(R.string.checking_for_migration_saas), ((TextView) progress.findViewById(R.id.dialogTitle)).getText().toString());
                assertTrue(progress.isShowing());
                // The sheet cannot be cancelled, so Back or an outside touch cannot dismiss it
                // while the check runs.
                assertFalse(shadowOf(progress).isCancelable());
            }
            // Leaving the synchronized block lets the server answer; await then polls until the
            // newest showing dialog carries the restart message.
            String expected = settings.getString(R.string.restart_needed_saascheck);
            SignedIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && expected.equals(message(ShadowDialog.getLatestDialog())) ? true : null);
            assertFalse(progress.isShowing());
            // A non-empty check timestamp shows the check ran to its end.
            assertFalse(s.repo.getUserString(s.repo.getCurrentAccount(), AuthenticatorService.migCheckTimestampKey).isEmpty());
            // The stored form of the address ends in a slash, hence s.base + "/".
            assertEquals(s.base + "/", s.repo.getUserString(s.repo.getCurrentAccount(), s.repo.keys[9])); // moved to the school's address
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = stubs.server.AccountManagerStandIn.class)
    public void leavingThePageWhileTheServerAddressCheckRunsIsSafe() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = advancedPageOfAMovedSchool(s);
            // Back is pressed before the 300 ms pass, so the check is still waiting when the page
            // is left and the progress sheet has not shown yet.
            synchronized (s.server) { // no answer yet: the user goes back before the progress sheet shows
                SettingsScreen.tap(settings, "saas_migration");
                settings.onBackPressed();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            // The address still moves after the page is gone, so the check's work is not tied to
            // the page being shown.
            SignedIn.await(() -> (s.base + "/").equals(s.repo.getUserString(s.repo.getCurrentAccount(), s.repo.keys[9])) ? true : null);
            // Further idling lets any late result run. Back here leaves only the advanced
            // sub-page, so isFinishing stays false unless the late result finishes the activity
            // the way a restart does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertFalse(settings.isFinishing());
        }
    }

    @Test
    public void theServerAddressCheckShowsAnErrorWhenTheServerListCannotBeHad() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "advanced");
            // The server is stopped before useBackend, so the server-list request has nothing to
            // reach and the check must fail.
            s.server.stop();
            s.useBackend();
            SettingsScreen.tap(settings, "saas_migration");
            String title = settings.getString(R.string.saas_url_check_failed);
            SignedIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString()) ? true : null);
        }
    }

    @Test
    public void theServerAddressCheckShowsAnErrorWhenTheServerListIsEmpty() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // a backend that lists no servers at all
            JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/school-data.json"))).getAsJsonObject();
            data.add("Servers", new JsonArray());
            Path file = Files.createTempFile("school-data", ".json");
            Files.writeString(file, data.toString());
            SchoolServiceStandIn backend = new SchoolServiceStandIn(file);
            // Port 0 lets the system pick a free port.
            backend.start(0);
            try {
                // Points the app at this one-off backend instead of the session's own server.
                SignedIn.useBackend(backend);
                PreferencesActivity settings = SettingsScreen.open();
                SettingsScreen.tap(settings, "advanced");
                SettingsScreen.tap(settings, "saas_migration");
                String title = settings.getString(R.string.saas_url_check_failed);
                SignedIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString()) ? true : null);
            } finally {
                // Stops the backend and deletes the temp file even when await or an assertion
                // throws.
                backend.stop();
                Files.delete(file);
            }
        }
    }
}
