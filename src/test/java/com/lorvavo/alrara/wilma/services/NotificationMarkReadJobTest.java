package com.lorvavo.alrara.wilma.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import com.lorvavo.alrara.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 81: "mark read" on a message notification, as its action broadcasts it. */
@RunWith(AppRunner.class)
public class NotificationMarkReadJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** The message's notification as the push service shows it, then the tap on its action. */
    private void markReadFromNotification(SignedIn s, int messageId) {
        notifications.notify(4, new NotificationCompat.Builder(context, "wilma_message_notif").setSmallIcon(R.drawable.ic_wilmapluslogo).setContentTitle("Christmas party").build());
        context.sendBroadcast(new Intent(context, WilmaMarkReadReceiver.class)
                .putExtra("notifID", 4).putExtra("messageID", messageId).putExtra("account", s.account.getAccount()));
    }

    @Test
    public void markReadReadsTheMessageOnTheServerAndClearsItsNotification() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            markReadFromNotification(s, 1002);
            SignedIn.await(() -> shadowOf(notifications).getNotification(4) == null ? true : null);
            assertEquals("inbox 0 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void aMessageNotInTheMailboxLeavesAFailureInItsPlace() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            markReadFromNotification(s, 999);
            SignedIn.await(() -> {
                Notification n = shadowOf(notifications).getNotification(4);
                return n != null && context.getString(R.string.wilma_reply_failure).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) ? n : null;
            });
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }
}
