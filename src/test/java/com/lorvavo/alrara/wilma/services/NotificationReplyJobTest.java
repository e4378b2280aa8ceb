package com.lorvavo.alrara.wilma.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 80: the reply typed into a message notification, as the system broadcasts it with its RemoteInput result. */
@RunWith(AppRunner.class)
public class NotificationReplyJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** The reply action's broadcast as the notification built it, with the text the user typed. */
    private Intent replyBroadcast(SignedIn s, int messageId, String typed) {
        Intent intent = new Intent("com.appmaker.alrara.REPLY_MESSAGE").setPackage(context.getPackageName())
                .putExtra("notifID", 7).putExtra("messageID", messageId).putExtra("account", s.account.getAccount());
        Bundle results = new Bundle();
        results.putCharSequence("replyer_key", typed);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("replyer_key").build()}, intent, results);
        return intent;
    }

    private String title(int id) {
        Notification n = SignedIn.await(() -> shadowOf(notifications).getNotification(id));
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void replyFromTheNotificationGoesToTheSenderAndJoinsTheConversation() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            context.sendBroadcast(replyBroadcast(s, 1002, "See you at the party"));
            Notification shown = SignedIn.await(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0));
            List<NotificationCompat.MessagingStyle.Message> thread = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown).getMessages();
            assertEquals("See you at the party", thread.get(thread.size() - 1).getText().toString().trim());
            assertEquals("outbox 0 RE: Christmas party", MessagesOnServer.mailbox(s).get(5000));
        }
    }

    @Test
    public void withPlainNotificationsTheReplySaysSent() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.repo.putUserData(AuthenticatorService.minimalisticNotifKey, "false", s.account);
            context.sendBroadcast(replyBroadcast(s, 1002, "See you at the party"));
            assertEquals(context.getString(R.string.wilma_reply_sent), title(7));
        }
    }

    @Test
    public void aBlankReplyIsNotSent() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            int before = MessagesOnServer.mailbox(s).size();
            context.sendBroadcast(replyBroadcast(s, 1002, "   "));
            assertEquals(context.getString(R.string.wilma_reply_failure), title(7));
            assertEquals(context.getString(R.string.wilma_message_empty), String.valueOf(shadowOf(notifications).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertEquals(before, MessagesOnServer.mailbox(s).size());
        }
    }

    @Test
    public void aReplyToAMessageNotInTheMailboxShowsTheFailure() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            context.sendBroadcast(replyBroadcast(s, 999, "Hello"));
            assertEquals(context.getString(R.string.wilma_reply_failure), title(7));
        }
    }

    @Test
    public void aGuardiansMessageIsAnsweredToTheGuardian() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            context.sendBroadcast(replyBroadcast(s, 1003, "Thanks for letting me know"));
            SignedIn.await(() -> MessagesOnServer.mailbox(s).containsValue("outbox 0 RE: Absence on Tuesday") ? true : null);
        }
    }
}
