/*
 * Tests the notification settings page against a test backend, with FirebaseMessaging replaced by
 * FirebaseMessagingStandIn for the class and by NoToken in one test. Switching a category stores
 * its per-user string and registers the device's push token with the server. The keys helper asks
 * the server which tokens it now holds for the user. Each test waits for the exams switch to
 * become enabled again as the end of a change. When registration fails, because the server is down
 * or no token can be had, the switch goes back to its earlier state.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.SwitchPreference;
import app.wilma.WilmaClient2;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import push.PushRegistrar;
import stubs.server.FirebaseMessagingStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 68: notification switches: minimal notifications shows what is stored; the device's push token is registered with the settings, and removed when all are off. */
@RunWith(AppRunner.class)
@Config(shadows = FirebaseMessagingStandIn.class)
public class NotificationSettingsTest {

    /** The push keys the school service lists for the user (what the key cleaner shows). */
    private static List<String> keys(SignedIn s) {
        // A one-element array lets the anonymous callback hand back its result; it holds the key
        // list on success or the error map on failure, and the cast below assumes success.
        Object[] out = new Object[1];
        s.repo.getApiClient().fetchNotificationKeys(new WilmaClient2.KeyDeleteCallback() {
            @Override public void onSuccess(String r, int c) { }
            @Override public void onKeysLoaded(List<String> keys, int c) { out[0] = keys; }
            @Override public void onError(HashMap<String, String> e, int c) { out[0] = e; }
            @Override public void onResponse(app.model2.LoginResponse r, int c) { }
            @Override public void onProgress(String m, int c) { }
        }, s.base, s.session());
        // SignedIn.await polls until the callback has set a value.
        @SuppressWarnings("unchecked") List<String> keys = (List<String>) SignedIn.await(() -> out[0]);
        return keys;
    }

    @Test
    public void switchingRegistersTheTokenAndAllOffRemovesIt() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.useBackend();
            // The token is fetched up front so that the server's key list can be compared with it.
            String token = PushRegistrar.getMessaging(RuntimeEnvironment.getApplication(), WilmaFirebaseMessagingService.messagesSenderId).getToken().getResult();
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "notifications");
            SwitchPreference exams = SettingsScreen.page(settings).findPreference("exams");
            SwitchPreference minimal = SettingsScreen.page(settings).findPreference("minimalistic_notif");
            assertTrue(minimal.isChecked()); // the stored value, "true" by default
            SettingsScreen.tap(settings, "minimalistic_notif");
            assertFalse(minimal.isChecked());
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.minimalisticNotifKey));

            SettingsScreen.tap(settings, "exams"); // off; observations and news stay on
            // The exams switch becoming enabled again is taken as the sign that the request to the
            // server has finished.
            SignedIn.await(() -> exams.isEnabled() ? true : null);
            assertFalse(exams.isChecked());
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.notifExamsKey));
            // With some categories still on, exactly this device's token is registered.
            assertEquals(List.of(token), keys(s));

            SettingsScreen.tap(settings, "obs");
            SignedIn.await(() -> exams.isEnabled() ? true : null);
            SettingsScreen.tap(settings, "news"); // the last one off: the token is removed
            SignedIn.await(() -> exams.isEnabled() ? true : null);
            assertFalse(((SwitchPreference) SettingsScreen.page(settings).findPreference("news")).isChecked());
            // Once every category is off, the server lists no keys for the user.
            assertEquals(List.of(), keys(s));
        }
    }

    @Test
    public void aSwitchTheBackendCannotRegisterGoesBack() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "notifications");
            SwitchPreference exams = SettingsScreen.page(settings).findPreference("exams");
            // The server is stopped before useBackend, so the registration cannot succeed.
            s.server.stop();
            s.useBackend();
            SettingsScreen.tap(settings, "exams");
            SignedIn.await(() -> exams.isEnabled() ? true : null);
            // The failed change leaves the switch checked and the stored string true.
            assertTrue(exams.isChecked());
            assertEquals("true", s.repo.getCurrentUserString(AuthenticatorService.notifExamsKey));
        }
    }

    /** A device that can't get a push token now (offline, no Play services). */
    @Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
    public static class NoToken {
        /**
         * Every token request fails with an IOException, so no switch change can register.
         */
        @Implementation
        protected Task<String> getToken() {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
    }

    @Test
    @Config(shadows = NoToken.class)
    public void aSwitchWhosePushTokenCannotBeHadGoesBack() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.useBackend();
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "notifications");
            SwitchPreference exams = SettingsScreen.page(settings).findPreference("exams");
            SwitchPreference messages = SettingsScreen.page(settings).findPreference("messages");
            // The messages switch state is recorded so that the test can show the failed exams
            // change leaves other switches alone.
            boolean messagesOn = messages.isChecked();
            SettingsScreen.tap(settings, "exams"); // off; observations and news stay on
            SignedIn.await(() -> exams.isEnabled() ? true : null);
            // Without a token the exams switch returns to checked and its stored value stays true.
            assertTrue(exams.isChecked());
            assertEquals("true", s.repo.getCurrentUserString(AuthenticatorService.notifExamsKey));
            assertEquals(messagesOn, messages.isChecked());
        }
    }
}
