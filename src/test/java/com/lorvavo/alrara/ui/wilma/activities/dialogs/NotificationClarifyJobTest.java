/*
 * Runs the guardian's path from a pushed observation to a sent excuse against the test school
 * server. `get` reads server JSON with the session cookie, and the first observation is handed as
 * a push payload to the messaging service. The content intent of the notification that push posts
 * starts the dialog activity, and `excuseForm` waits for the excuse fragment and its visible form.
 * The tests then check what the server stored and how many syncs were requested, the same form
 * under a renewed session of an account that is not current, and an intent with no observation.
 */
package com.lorvavo.alrara.ui.wilma.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import account.SyncConfig;
import app.messages2.AccountSelectSheetTest;
import app.messages2.ExcuseDialogFragment;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;
import com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService;
import testing.AppRunner;
import testing.SignedIn;

/** Job 82: a guardian taps the notification of a child's observation and sends an excuse from it. */
@RunWith(AppRunner.class)
public class NotificationClarifyJobTest {

    /** The school server's answer to a GET in the signed-in session. */
    static String get(SignedIn s, String path) throws Exception {
        // The URL is plain concatenation of the base and `path`, so `path` must begin with "/".
        // The cookie makes the server answer as the signed-in user. `getInputStream` throws for an
        // error status, so a failed request fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(s.base + path).openConnection();
        c.setRequestProperty("Cookie", s.session());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body at once and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The child's late arrival comes as a push; its notification's tap opens the dialog activity. */
    static NotificationClarifyDialog openFromNotification(SignedIn s) throws Exception {
        // Stores the server base, with a trailing slash, as user data of the account under the key
        // at index 9 of `allKeys`. This happens before the push is handled.
        s.repo.putUserData(AuthenticatorService.allKeys[9], s.base + "/", s.account);
        // Takes the first element of the server's "Observations" array and turns it back into JSON
        // text, so the push refers to an observation the server holds. An empty array makes
        // `get(0)` throw.
        String late = JsonParser.parseString(get(s, "/!0202/attendance/index_json")).getAsJsonObject().getAsJsonArray("Observations").get(0).toString();
        // Calls `onMessageReceived` directly on a service Robolectric created. The data carries
        // the kind under "type" and the observation JSON under "payload".
        Robolectric.setupService(WilmaFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("418862307571@fcm.googleapis.com")
                .setMessageId("obs-1").addData("type", "observation").addData("payload", late).build());
        // Takes the first notification posted, so it relies on the push having posted at least
        // one.
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The shadow of the pending intent gives back the intent it wraps, which is the intent a
        // tap would send.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(NotificationClarifyDialog.class, tap).setup().get();
    }

    static ExcuseDialogFragment excuseForm(NotificationClarifyDialog activity) {
        // Returns null until an `ExcuseDialogFragment` is among the activity's fragments, then
        // returns the first one found.
        ExcuseDialogFragment dialog = SignedIn.await(() -> (ExcuseDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExcuseDialogFragment).findFirst().orElse(null));
        // The form lives in the dialog's own window, so it is looked up there and not in the
        // activity.
        View form = dialog.getDialog().findViewById(R.id.addLayout);
        SignedIn.await(() -> form.getVisibility() == View.VISIBLE ? form : null);
        return dialog;
    }

    @Test
    public void anExcuseSentFromTheNotificationIsSavedAndSynced() throws Exception {
        // The try-with-resources block closes `s` when the test ends, even when an assertion
        // fails.
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            NotificationClarifyDialog activity = openFromNotification(s);
            ExcuseDialogFragment dialog = excuseForm(activity);
            ((Spinner) dialog.getDialog().findViewById(R.id.reasonSpinner)).setSelection(2);
            ((EditText) dialog.getDialog().findViewById(R.id.reason)).setText("Dentist appointment.");
            // Spinner index 2 and the typed text are what the stored "ObservationInfo" string is
            // expected to contain.
            dialog.getDialog().findViewById(R.id.buttonDone).performClick();

            // The activity finishing is taken as the sign that the send has ended.
            SignedIn.await(() -> activity.isFinishing() ? activity : null);
            String after = get(s, "/!0202/attendance/index_json");
            // The whole JSON is the assertion message, so a failure shows what the server stored.
            assertTrue(after, after.contains("\"ObservationInfo\":\"Excused (Other reason) Dentist appointment.\""));
            ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(s.account.getAccount(), SyncConfig.packageName);
            // Exactly one sync request must have been made for the account under
            // `SyncConfig.packageName`.
            assertEquals(1, sync.syncRequests);
        }
    }

    /** The notification came for the guardian, whose session then ended; another account is current when it is tapped. */
    @Test
    public void theExcuseFormOfAnAccountNotCurrentLoadsAfterItsSessionIsRenewed() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.repo.putUserData(AuthenticatorService.allKeys[9], s.base + "/", s.account);
            String late = JsonParser.parseString(get(s, "/!0202/attendance/index_json")).getAsJsonObject().getAsJsonArray("Observations").get(0).toString();
            Robolectric.setupService(WilmaFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("418862307571@fcm.googleapis.com")
                    .setMessageId("obs-1").addData("type", "observation").addData("payload", late).build());
            // The sessions end after the notification is posted but before it is tapped.
            s.server.expireSessions();
            AccountSelectSheetTest.addAccount(s, "teacher", "Teacher-2026");
            Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            NotificationClarifyDialog activity = Robolectric.buildActivity(NotificationClarifyDialog.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();

            ExcuseDialogFragment dialog = excuseForm(activity);
            // A spinner with items shows that the form got its data after the session was renewed.
            assertTrue(((Spinner) dialog.getDialog().findViewById(R.id.reasonSpinner)).getCount() > 0);
        }
    }

    @Test
    public void withoutTheObservationNothingIsShown() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            // The intent carries only the account and no observation. The assertion then requires
            // that no fragment at all was added.
            Intent partial = new Intent(RuntimeEnvironment.getApplication(), NotificationClarifyDialog.class).putExtra("account", s.account.getAccount());
            NotificationClarifyDialog activity = Robolectric.buildActivity(NotificationClarifyDialog.class, partial).setup().get();
            assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        }
    }
}
