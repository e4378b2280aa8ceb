/*
 * Marks a single message as read when a notification action broadcasts to this receiver. onReceive
 * reads notifID, messageID, an account and an optional role from the intent extras, builds a
 * ChildProfile through AccountRepository, and asks WilmaClient2 to mark the message read with this
 * receiver as its DataListener. When the mark succeeds, the notification with that id is
 * cancelled. When the call reports an error, or the intent has no extras, a failure notification
 * is posted. Only onMessagesMarkedRead and onError act; the other listener methods are empty. The
 * fields carry state from onReceive into these later callbacks.
 */
package com.lorvavo.alrara.wilma.services;

import account.AccountRepository;

import account2.SchoolAccount;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.model2.ChildProfile;
import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.Role;
import app.model2.TeacherRecipient;

import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;

import java.util.HashMap;
import java.util.List;

public class WilmaMarkReadReceiver extends BroadcastReceiver implements WilmaClient2.DataListener {

    private final String className = getClass().getSimpleName();

    private Role role = null;
    private Message3 messageInfo;
    private SchoolAccount account = null;
    private AccountRepository session;
    private WilmaClient2 wilmaClient;
    /**
     * This one id is both cancelled on success and reused for the failure notification, so the
     * failure notification replaces the original one.
     */
    private int notifId;
    /**
     * Kept because the listener callbacks receive no Context of their own.
     */
    private Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        wilmaClient = WilmaClient2.getInstance(context);
        session = AccountRepository.getInstance(context);
        appContext = context;
        // Without extras, notifId has not been set from this intent, so the failure notice
        // "wplus-99" goes out under its current value, which is 0 for a new instance.
        if (intent.getExtras() != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing id silently becomes 0.
            notifId = intent.getExtras().getInt("notifID");
            int messageId = intent.getExtras().getInt("messageID");

            new StringBuilder().append("MSGID: ").append(notifId);
            new StringBuilder().append("NOTIFID: ").append(messageId);

            account = new SchoolAccount((Account) intent.getParcelableExtra("account"));
            // The role is read only when present; otherwise it stays null and markRead falls back
            // to buildProfile.
            if (intent.getExtras().containsKey("role")) {
                role = intent.getParcelableExtra("role");
            }
            messageInfo = new Message3(messageId);
            markRead(messageInfo);
        } else {
            showReplyFailure(context, "wplus-99");
        }
    }

    /**
     * Chooses the profile source: buildProfileWith when a role came with the intent, buildProfile
     * for the account alone. The profile supplies the server URL and cookies that the request
     * needs.
     */
    private void markRead(Message3 message) {
        ChildProfile childProfile;
        if (role != null) {
            childProfile = session.buildProfileWith(account, role);
        } else {
            childProfile = session.buildProfile(account);
        }
        // The result arrives later through onMessagesMarkedRead or onError rather than as a return
        // value.
        wilmaClient.markMessageRead(this, childProfile.getWilmaServerUrl(), childProfile.getCookies(), message);
    }

    @Override
    public void onMessageSent(int type) {

    }

    @Override
    public void onMessageUnarchived(int type) {

    }

    @Override
    public void onMessageArchived(int type) {
    }

    @Override
    public void onMessagesMarkedRead(int type) {
        // Success removes the notification that offered the action.
        NotificationManagerCompat.from(appContext).cancel(notifId);
    }

    @Override
    public void onMessagesLoaded(List<Message3> messages, String path, int type) {
    }

    @Override
    public void onMessageContentLoaded(String path, Message3 message, int type, int code) {
    }

    @Override
    public void onFilesLoaded(List<FileInfo> files, int type) {
    }

    @Override
    public void onMessageSent(String nextStream, Message3 message, int returnCode, int code) {

    }

    @Override
    public void onFileLoaded(FileInfo file, int type) {
    }

    @Override
    public void onMessageRestored(int type, boolean read) {
    }

    @Override
    public void onError(HashMap<String, String> data, int operation) {
        // The error map's toString() text, for example "{code=500}", becomes the notification
        // body.
        showReplyFailure(appContext, data.toString());
    }

    @Override
    public void onGuardianDetailsLoaded(GuardianDetails details, int type) {
    }

    @Override
    public void onTeachersLoaded(List<TeacherRecipient> recipients, int type) {
    }

    @Override
    public void onReplyLoaded(int type, int next, Message3 message, Message2 recipient) {
    }

    @Override
    public void onMessageLoaded(Message3 message, int type) {
    }

    /**
     * Posts a notification on channel "wilma_message_notif" with the reply-failure title, danger
     * colour and msg as its text, under notifId.
     */
    private void showReplyFailure(Context context, String msg) {
        Bitmap bmm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_send);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, "wilma_message_notif");
        notifBuilder.setLargeIcon(bmm);
        notifBuilder.setContentTitle(context.getString(R.string.wilma_reply_failure));
        notifBuilder.setSmallIcon(R.drawable.ic_wilmapluslogo_static);
        notifBuilder.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorDanger));
        notifBuilder.setContentText(msg);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notifId, notifBuilder.build());
    }
}
