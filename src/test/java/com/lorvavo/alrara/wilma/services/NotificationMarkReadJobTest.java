package com.lorvavo.alrara.wilma.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

    /** The user's first message pushed (with the id given) and shown, then a tap on its notification's "Mark read". */
    private void markReadFromNotification(SignedIn s, int id) throws Exception {
        JsonObject message = JsonParser.parseString(PushNotificationJobTest.first(s, "/messages/list", "Messages")).getAsJsonObject();
        message.addProperty("Id", id);
        PushNotificationJobTest.deliver("type", "message", "payload", message.toString());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Arrays.stream(shown.actions).filter(a -> context.getString(R.string.wfms_mark_read).contentEquals(a.title)).findFirst().get().actionIntent.send();
    }

    @Test
    public void markReadReadsTheMessageOnTheServerAndClearsItsNotification() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
            markReadFromNotification(s, 1002);
            SignedIn.await(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? true : null);
            assertEquals("inbox 0 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void aMessageNotInTheMailboxLeavesAFailureInItsPlace() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            markReadFromNotification(s, 999);
            SignedIn.await(() -> shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> context.getString(R.string.wilma_reply_failure).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null));
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }
}
