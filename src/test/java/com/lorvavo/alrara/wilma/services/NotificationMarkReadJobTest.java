package com.lorvavo.alrara.wilma.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvavo.alrara.R;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 81: "Mark read" on the notification the push service showed for a new message. */
@RunWith(AppRunner.class)
public class NotificationMarkReadJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** The user's first message pushed (with the id given) and shown, then its notification's action of that title sent, with what the user gave it (or null). */
    static void tapAction(SignedIn s, int id, int title, Intent given) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Replacing the listed message's Id lets a test point at a message the mailbox has, such
        // as 1002, or lacks, such as 999.
        JsonObject message = JsonParser.parseString(PushNotificationJobTest.first(s, "/messages/list", "Messages")).getAsJsonObject();
        message.addProperty("Id", id);
        PushNotificationJobTest.deliver("type", "message", "payload", message.toString());
        // The push produced the only notification, so the first one is the one to act on.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The action is matched by its localized title, and get() fails the test if no action has
        // it. The given intent, which may be null, is filled into the PendingIntent as it is sent.
        Arrays.stream(shown.actions).filter(a -> context.getString(title).contentEquals(a.title)).findFirst().get().actionIntent.send(context, 0, given);
    }

    @Test
    public void markReadReadsTheMessageOnTheServerAndClearsItsNotification() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // Before the tap, message 1002's entry reads "inbox 1"; once it is marked read, the
            // digit becomes 0.
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
            tapAction(s, 1002, R.string.wfms_mark_read, null);
            // The notification is cleared asynchronously, so the test waits for an empty list
            // before checking the server.
            SignedIn.await(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? true : null);
            assertEquals("inbox 0 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void aMessageNotInTheMailboxLeavesAFailureInItsPlace() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            tapAction(s, 999, R.string.wfms_mark_read, null);
            SignedIn.await(() -> shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> context.getString(R.string.wilma_reply_failure).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null));
            // The failure notice takes the pushed notification's place, so one notification
            // remains and message 1002 stays untouched.
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }
}
