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

/** Job 80: the reply typed into the notification the push service showed for a new message. */
@RunWith(AppRunner.class)
public class NotificationReplyJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** The message (with the id given) pushed and shown, and the text typed into its notification's "Reply". */
    private static void reply(SignedIn s, int messageId, String typed) throws Exception {
        Intent typedIn = new Intent();
        Bundle results = new Bundle();
        // The Bundle key and the RemoteInput key are the same string. The service reads the typed
        // text under that key.
        results.putCharSequence("replyer_key", typed);
        // addResultsToIntent stores the results where RemoteInput.getResultsFromIntent finds them,
        // as it does when a user types into a notification.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("replyer_key").build()}, typedIn, results);
        NotificationMarkReadJobTest.tapAction(s, messageId, R.string.wilma_message_reply, typedIn);
    }

    /** The notification in the pushed one's place once it has the title given. */
    private Notification titled(int title) {
        // Polls until a notification's title equals the given string, then returns that
        // notification.
        return SignedIn.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> context.getString(title).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null));
    }

    @Test
    public void replyFromTheNotificationGoesToTheSenderAndJoinsTheConversation() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            reply(s, 1002, "See you at the party");
            // The wait ends once the MessagingStyle holds more than one message, which means the
            // reply has joined the pushed one.
            List<NotificationCompat.MessagingStyle.Message> thread = SignedIn.await(() -> {
                List<NotificationCompat.MessagingStyle.Message> m = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shadowOf(notifications).getAllNotifications().get(0)).getMessages();
                return m.size() > 1 ? m : null;
            });
            // The reply is the last message in the thread. Trimming ignores surrounding
            // whitespace.
            assertEquals("See you at the party", thread.get(thread.size() - 1).getText().toString().trim());
            // The reply is filed in the outbox under 5000 with an "RE:" subject.
            assertEquals("outbox 0 RE: Christmas party", MessagesOnServer.mailbox(s).get(5000));
        }
    }

    /** A message that takes replies in its thread: the notification put up after the reply shows the thread with it. */
    @Test
    public void onAMessageWithCollatedRepliesTheUpdatedNotificationShowsTheReply() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // This test sets the setting to "true"; the plain-notification test sets it to
            // "false".
            s.repo.putUserData(AuthenticatorService.minimalisticNotifKey, "true", s.account);
            // Adds message 5000, which collates replies in its thread, for the push below.
            MessagesOnServer.sendCollatedReplyMessage(s);
            reply(s, 5000, "Forms are due Friday.");
            // extractMessagingStyleFromNotification gives null for notifications without that
            // style, so the null check comes before the reply text is searched.
            SignedIn.await(() -> shadowOf(notifications).getAllNotifications().stream().map(NotificationCompat.MessagingStyle::extractMessagingStyleFromNotification)
                    .anyMatch(m -> m != null && m.getMessages().stream().anyMatch(t -> t.getText().toString().trim().equals("Forms are due Friday."))) ? true : null);
        }
    }

    @Test
    public void withPlainNotificationsTheReplySaysSent() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.repo.putUserData(AuthenticatorService.minimalisticNotifKey, "false", s.account);
            reply(s, 1002, "See you at the party");
            titled(R.string.wilma_reply_sent);
            // The "sent" notice replaced the pushed notification rather than joining it.
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        }
    }

    @Test
    public void aBlankReplyIsNotSent() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // The mailbox size is recorded before the reply, so a blank reply can be shown to add
            // nothing.
            int before = MessagesOnServer.mailbox(s).size();
            reply(s, 1002, "   ");
            // A reply of only spaces gives a failure notification whose text is the empty-message
            // string.
            assertEquals(context.getString(R.string.wilma_message_empty), String.valueOf(titled(R.string.wilma_reply_failure).extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertEquals(before, MessagesOnServer.mailbox(s).size());
        }
    }

    @Test
    public void aReplyToAMessageNotInTheMailboxShowsTheFailure() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            reply(s, 999, "Hello");
            titled(R.string.wilma_reply_failure);
        }
    }

    @Test
    public void aGuardiansMessageIsAnsweredToTheGuardian() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            reply(s, 1003, "Thanks for letting me know");
            // Message 1003 came from a guardian, and the reply to it is awaited in the mailbox by
            // its "RE:" subject.
            SignedIn.await(() -> MessagesOnServer.mailbox(s).containsValue("outbox 0 RE: Absence on Tuesday") ? true : null);
        }
    }
}
