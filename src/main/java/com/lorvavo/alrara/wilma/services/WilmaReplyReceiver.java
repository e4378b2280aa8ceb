/*
 * Handles the inline-reply action of a message notification and sends the typed text to the Wilma
 * server. onReceive reads the reply text, the message id, the account and an optional role from
 * the broadcast, then asks WilmaClient2 to fetch that message, passing this receiver as the
 * listener. onMessageLoaded passes the loaded message to sendReply. sendReply either posts a
 * collated reply or writes a new "RE:" message to the original sender. onMessageSent and
 * onReplyLoaded then post either a conversation notification or a short "sent" notification, and
 * onError posts a failure notification. All of these steps share state through instance fields set
 * in onReceive, so they run against the values from the most recent broadcast.
 */
package com.lorvavo.alrara.wilma.services;

import account.AccountRepository;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import account2.SchoolAccount;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;

import app.chat.ColorUtils;
import app.chat.SmileyConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.model2.FileInfo;
import app.model2.GuardianDetails;
import app.model2.Message2;
import app.model2.Message3;
import app.model2.MessageFlags;
import app.model2.Recipient;
import app.model2.Role;
import app.model2.TeacherRecipient;

import org.json.JSONException;

import app.wilma.WilmaClient2;

import json.JsonObjectWrapper;
import html.ContentDecoder;

public class WilmaReplyReceiver extends BroadcastReceiver implements WilmaClient2.DataListener {

    /**
     * Log tag for the ids read in onReceive; it holds the runtime class's simple name.
     */
    private final String tag = this.getClass().getSimpleName();
    /**
     * Reply as HTML, with smileys converted and links wrapped; set in onReceive and read by
     * sendReply.
     */
    private String replyText;
    private WilmaClient2 api;
    private Context context;
    /**
     * Id under which the sent and failure notifications are posted; it comes from the broadcast's
     * "notifID" extra, or 0 when that extra is absent.
     */
    private int notifId;
    /**
     * Optional role from the broadcast; when it is set, profiles come from
     * buildProfileWith(account, role) instead of buildProfile(account).
     */
    private Role role = null;
    private SchoolAccount account = null;
    private AccountRepository settings;
    /**
     * Holds only the message id until a fetched message replaces it in onMessageLoaded;
     * showGroupedNotification later uses it as the original thread.
     */
    private Message3 pendingMessage;

    /**
     * Returns true when JsonObjectWrapper accepts the string and false when it throws
     * JSONException; the constructed wrapper is not used further.
     */
    private boolean isJson(String Json) {
        try {
            JsonObjectWrapper wrapper = new JsonObjectWrapper(Json);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }
    /**
     * Orders messages by timestamp, oldest first, so the last element after sorting is the newest;
     * a null timestamp on o1 throws NullPointerException.
     */
    private static int compareByTime(final Message2 o1, final Message2 o2) {
        return o1.getTimeStamp().compareTo(o2.getTimeStamp());
    }

    private static int compareByTimestamp(final Message2 o1, final Message2 o2) {
        return o1.getTimeStamp().compareTo(o2.getTimeStamp());
    }


    /**
     * Builds one MessagingStyle notification that merges two threads: message, the originally
     * fetched message with its replies, and clientMessage, the sent message with its replies. The
     * entries are sorted by time, and the newest one decides whether a reply action is offered.
     * The notification is posted under an id computed from the profile or role and
     * message.getId().
     */
    private void showGroupedNotification(Message3 clientMessage,
                                  Message3 message, Context context) {

        NotificationCompat.Builder bclass = new
                NotificationCompat.Builder(context, "wilma_message_notif");

        Intent intent = new Intent(context, MessageViewer.class);
        clientMessage.setMessageId(clientMessage.getId());
        intent.putExtra("message", clientMessage);
        intent.putExtra("mID", clientMessage.getId());
        intent.putExtra("position", "");

        if (role != null) {
            intent.putExtra("role", role);
        }

        intent.putExtra("account", account.getAccount());

        final int min = 1;
        final int max = 10;
        // nextInt(10) yields 0 to 9, so random lies in 1 to 10; it becomes the notifID of the next
        // reply broadcast.
        final int random = new Random().nextInt((max - min) + 1) + min;

        List<Message2> messages = new ArrayList<>();
        // For a guardian sender (guardian name present), the passwd id stands in as the sender id
        // of the Message2 entry; otherwise the plain sender id is used.
        if (clientMessage.getSenderGuardianName() != null) {
            messages.add(new Message2(String.valueOf(message.getId()),
                    message.getContentHtml(), message.getTimeStamp(), message.getSenderPasswdId(), message.getSenderType(),
                    message.getSender()));
        } else {
            messages.add(new Message2(String.valueOf(message.getId()),
                    message.getContentHtml(), message.getTimeStamp(), message.getSenderId(), message.getSenderType(),
                    message.getSender()));
        }
        messages.addAll(message.getReplyList());
        if (clientMessage.getSenderGuardianName() != null) {
            messages.add(new Message2(String.valueOf(clientMessage.getId()),
                    clientMessage.getContentHtml(), clientMessage.getTimeStamp(), clientMessage.getSenderPasswdId(),
                    clientMessage.getSenderType(), clientMessage.getSender()));
        } else {
            messages.add(new Message2(String.valueOf(clientMessage.getId()),
                    clientMessage.getContentHtml(), clientMessage.getTimeStamp(), clientMessage.getSenderId(),
                    clientMessage.getSenderType(), clientMessage.getSender()));
        }
        messages.addAll(clientMessage.getReplyList());
        // After sorting, the combined replies of both threads are interleaved chronologically.
        Collections.sort(messages, (o1, o2) -> compareByTime(o1, o2));

        // The list always holds at least the entry added above, so size() - 1 is a valid index.
        Message2 lastMsg = messages.get(messages.size() - 1);

        String textMsg = ContentDecoder.parse(lastMsg.getContentHtml()).text();

        // From Android 12 a mutability flag is mandatory. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching PendingIntent. The request code is 1 to 5.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(
                context, new Random().nextInt(5) + min, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // When the newest text parses as JSON, that entry's content is replaced by the
        // encrypted-message string and no reply action is added. Because the loop below reads
        // getContentHtml again, the notification shows that placeholder for the newest entry.
        if (isJson(textMsg)) {
            lastMsg.setContentHtml(context.getString(R.string.wilma_message_encrypted_notification));
        } else {
            // The same notifID and messageID travel both in the RemoteInput extras and in the
            // broadcast extras; onReceive reads them from the intent extras.
            Bundle mBundle = new Bundle();
            mBundle.putInt("notifID", random);
            mBundle.putInt("messageID", clientMessage.getId());

            androidx.core.app.RemoteInput remoteInput = new androidx.core.app.RemoteInput.Builder("replyer_key")
                    .setLabel(context.getString(R.string.wilma_message_reply_content))
                    .addExtras(mBundle)
                    .build();

            final Intent replyBroadcastIntent = new Intent(context, WilmaReplyReceiver.class);
            replyBroadcastIntent.putExtra("notifID", random);
            replyBroadcastIntent.putExtra("messageID", clientMessage.getId());
            if (role != null) {
                replyBroadcastIntent.putExtra("role", role);
            }
            replyBroadcastIntent.putExtra("account", account.getAccount());
            // The action string combined with the explicit component and request code 0 makes
            // every reply PendingIntent from this class match the previous one, so
            // FLAG_UPDATE_CURRENT replaces its extras with the newest notifID, messageID, role and
            // account.
            replyBroadcastIntent.setAction("com.appmaker.alrara.REPLY_MESSAGE");

            // FLAG_MUTABLE on Android 12+ lets the system add the typed RemoteInput text to the
            // broadcast intent when it fires.
            final PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                    context, 0, replyBroadcastIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action act =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_reply_black_24dp,
                            context.getString(R.string.wilma_message_reply),
                            replyPendingIntent
                    ).addRemoteInput(remoteInput).build();
            bclass.addAction(act);
        }

        int uID;
        int notifyID;


        // The notification id is a plain integer sum. For example, primusId 100, type 2 and
        // message id 50 give 152.
        uID = settings.buildProfile(account).getPrimusId() + settings.buildProfile(account).getType()
                + message.getId();

        bclass.setOnlyAlertOnce(true).setSmallIcon(R.drawable.ic_wilmapluslogo);
        // If the minimalistic-notification setting is null or empty, the string "true" is written
        // through setKeyValueByIndex(25, ...).
        var minNotif = settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey);
        if (minNotif == null || minNotif.isEmpty()) {
            settings.setKeyValueByIndex(25, String.valueOf(true));
        }

        bclass.setColor(ColorUtils.resolveAttrColor(context, R.attr.colorPrimary));


        // Builds the Person for the current user. The name, key and photo come from the role when
        // one is set, otherwise from the account profile. A missing photo simply leaves the icon
        // unset.
        Person.Builder builder = new Person.Builder();
        if (role != null) {
            builder.setName(role.getName());
        } else {
            builder.setName(settings.buildProfile(account).getName());
        }
        if (role != null) {
            // The key has the form "primusId_type", for example "7_2"; the loop below compares
            // sender keys against this format.
            builder.setKey(role.getPrimusId() + "_"
                    + role.getType());
        } else {
            builder.setKey(settings.buildProfile(account).getPrimusId() + "_" +
                    settings.buildProfile(account).getType());
        }
        Bitmap b;
        if (role != null) {
            if (role.getPhoto() != null) {
                b = role.getPhoto();
                builder.setIcon(
                        IconCompat.createWithBitmap(b)
                );
            }
        } else {
            b = settings.buildProfile(account).getImage();
            if (b != null)
                builder.setIcon(
                        IconCompat.createWithBitmap(b)
                );
        }
        NotificationCompat.MessagingStyle style;
        style = new NotificationCompat.MessagingStyle(
                builder.build());

        // Each entry gets its own Person keyed "senderId_senderType". When that key equals the
        // profile's "primusId_type", the user's own builder is used instead, so MessagingStyle
        // shows the entry as the user's own.
        for (Message2 msg : messages) {
            Person.Builder sender = new Person.Builder();
            sender.setName(msg.getSender());
            sender.setKey(msg.getSenderId() + "_" + msg.getSenderType());


            // The comparison always uses the account profile, even when a role is set; the user's
            // Person key above may come from the role.
            if ((settings.buildProfile(account).getPrimusId() + "_" +
                    settings.buildProfile(account).getType()).equals(
                    msg.getSenderId() + "_" + msg.getSenderType())) {
                sender = builder;
            }

            SpannableStringBuilder text = new SpannableStringBuilder();
            new SpannableString(clientMessage.getSubject()).setSpan(new StyleSpan(Typeface.BOLD), 0,
                    clientMessage.getSubject().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Every entry starts with a newline whenever the thread has more than one message; a
            // single message gets no leading newline.
            if (messages.size() > 1)
                text.append("\n");
            text.append(
                    ContentDecoder.parse(msg.getContentHtml()).text());

            // The Date timestamp is turned into epoch milliseconds, which MessagingStyle uses to
            // order and label entries.
            var Mstyle = new NotificationCompat.MessagingStyle.Message(text,
                    msg.getTimeStamp().getTime(),
                    sender.build());
            style.addMessage(Mstyle);
        }
        bclass.setStyle(style);
        notifyID = uID;

        // With a role, the id is the role's primusId + type + message.getId() instead of the
        // profile-based sum.
        if (role != null) {
            notifyID = role.getPrimusId() + role.getType()
                    + message.getId();
        }
        bclass.setContentIntent(pendingIntent1);
        bclass.setAutoCancel(true);
        // From API 26 the channel's sound applies, so this builder sound only matters below that
        // level; the check also includes API 26 itself.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            bclass.setSound(Uri.parse("android.resource://com.lorvavo.alrara/" + R.raw.wilma_notif));
        }
        // The same notifyID for the same profile and message replaces the previous notification
        // rather than adding a new one.
        NotificationManagerCompat.from(context).notify(notifyID, bclass.build());
    }

    /**
     * Posts a conversation notification for clientMessage and its reply list alone, with the same
     * reply action, person setup and id scheme as the grouped variant. Here the id uses
     * clientMessage.getId(), and the third parameter is not read.
     */
    private void showSingleNotification(Message3 clientMessage, Context context,
                                        Message2 message) {

        NotificationCompat.Builder bclass = new
                NotificationCompat.Builder(context,
                "wilma_message_notif");

        Intent intent = new Intent(context, MessageViewer.class);
        clientMessage.setMessageId(clientMessage.getId());
        intent.putExtra("message", clientMessage);
        intent.putExtra("mID", clientMessage.getId());
        intent.putExtra("position", "");


        if (role != null) {
            intent.putExtra("role", role);
        }

        intent.putExtra("account", account.getAccount());


        final int min = 1;
        final int max = 10;
        // Random value in 1 to 10 used as the notifID of the next reply broadcast.
        final int random = new Random().nextInt((max - min) + 1) + min;


        List<Message2> messages = new ArrayList<>();
        if (clientMessage.getSenderGuardianName() != null) {
            messages.add(new Message2(String.valueOf(clientMessage.getId()),
                    clientMessage.getContentHtml(), clientMessage.getTimeStamp(), clientMessage.getSenderPasswdId(),
                    clientMessage.getSenderType(), clientMessage.getSender()));
        } else {
            messages.add(new Message2(String.valueOf(clientMessage.getId()),
                    clientMessage.getContentHtml(), clientMessage.getTimeStamp(), clientMessage.getSenderId(),
                    clientMessage.getSenderType(), clientMessage.getSender()));
        }
        messages.addAll(clientMessage.getReplyList());
        // Sorted oldest first, so the reply-action decision below is made on the newest entry.
        Collections.sort(messages, (o1, o2) -> compareByTimestamp(o1, o2));

        Message2 lastMsg = messages.get(messages.size() - 1);

        String textMsg = ContentDecoder.parse(lastMsg.getContentHtml()).text();

        PendingIntent pendingIntent1 = PendingIntent.getActivity(
                context, new Random().nextInt(5) + min, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // JSON-looking content is shown as the encrypted-message string and gets no reply action;
        // other content gets the inline reply action.
        if (isJson(textMsg)) {
            lastMsg.setContentHtml(context.getString(R.string.wilma_message_encrypted_notification));
        } else {
            Bundle mBundle = new Bundle();
            mBundle.putInt("notifID", random);
            mBundle.putInt("messageID", clientMessage.getId());

            androidx.core.app.RemoteInput remoteInput = new androidx.core.app.RemoteInput.Builder("replyer_key")
                    .setLabel(context.getString(R.string.wilma_message_reply_content))
                    .addExtras(mBundle)
                    .build();

            final Intent replyBroadcastIntent = new Intent(context, WilmaReplyReceiver.class);
            replyBroadcastIntent.putExtra("notifID", random);
            replyBroadcastIntent.putExtra("messageID", clientMessage.getId());
            if (role != null) {
                replyBroadcastIntent.putExtra("role", role);
            }
            replyBroadcastIntent.putExtra("account", account.getAccount());
            replyBroadcastIntent.setAction("com.appmaker.alrara.REPLY_MESSAGE");

            // Same shared request code 0 and FLAG_UPDATE_CURRENT as in the grouped variant, so
            // this reply intent's extras replace those of any earlier one.
            final PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                    context, 0, replyBroadcastIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action act =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_reply_black_24dp,
                            context.getString(R.string.wilma_message_reply),
                            replyPendingIntent
                    ).addRemoteInput(remoteInput).build();
            bclass.addAction(act);
        }

        int uID;
        int notifyID;


        // Example: primusId 100, type 2 and clientMessage id 50 give notification id 152, unless
        // the role branch below overrides it.
        uID = settings.buildProfile(account).getPrimusId() + settings.buildProfile(account).getType()
                + clientMessage.getId();

        bclass.setOnlyAlertOnce(true).setSmallIcon(R.drawable.ic_wilmapluslogo);
        var minNotif = settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey);
        // Here a missing setting is written as "true" under minimalisticNotifKey itself.
        if (minNotif == null || minNotif.isEmpty()) {
            settings.setCurrentKeyValue(AuthenticatorService.minimalisticNotifKey, String.valueOf(true));
        }

        bclass.setColor(ColorUtils.resolveAttrColor(context, R.attr.colorPrimary));


        Person.Builder builder = new Person.Builder();
        if (role != null) {
            builder.setName(role.getName());
        } else {
            builder.setName(settings.buildProfile(account).getName());
        }
        if (role != null) {
            builder.setKey(role.getPrimusId() + "_"
                    + role.getType());
        } else {
            builder.setKey(settings.buildProfile(account).getPrimusId() + "_" +
                    settings.buildProfile(account).getType());
        }
        Bitmap b;
        if (role != null) {
            if (role.getPhoto() != null) {
                b = role.getPhoto();
                builder.setIcon(
                        IconCompat.createWithBitmap(b)
                );
            }
        } else {
            b = settings.buildProfile(account).getImage();
            if (b != null)
                builder.setIcon(
                        IconCompat.createWithBitmap(b)
                );
        }
        NotificationCompat.MessagingStyle style;
        style = new NotificationCompat.MessagingStyle(
                builder.build());

        for (Message2 msg : messages) {
            Person.Builder sender = new Person.Builder();
            sender.setName(msg.getSender());
            sender.setKey(msg.getSenderId() + "_" + msg.getSenderType());


            // A sender whose "id_type" key equals the profile's key is shown with the user's own
            // Person.
            if ((settings.buildProfile(account).getPrimusId() + "_" +
                    settings.buildProfile(account).getType()).equals(
                    msg.getSenderId() + "_" + msg.getSenderType())) {
                sender = builder;
            }

            SpannableStringBuilder text = new SpannableStringBuilder();
            new SpannableString(clientMessage.getSubject()).setSpan(new StyleSpan(Typeface.BOLD), 0,
                    clientMessage.getSubject().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (messages.size() > 1)
                text.append("\n");
            text.append(
                    ContentDecoder.parse(msg.getContentHtml()).text());

            var Mstyle = new NotificationCompat.MessagingStyle.Message(text,
                    msg.getTimeStamp().getTime(),
                    sender.build());
            style.addMessage(Mstyle);
        }
        bclass.setStyle(style);
        notifyID = uID;

        // With a role, the id becomes the role's primusId + type + clientMessage.getId().
        if (role != null) {
            notifyID = role.getPrimusId() + role.getType()
                    + clientMessage.getId();
        }
        bclass.setContentIntent(pendingIntent1);
        bclass.setAutoCancel(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            bclass.setSound(Uri.parse("android.resource://com.lorvavo.alrara/" + R.raw.wilma_notif));
        }
        NotificationManagerCompat.from(context).notify(notifyID, bclass.build());
    }

    /**
     * Posts under notifId, so it replaces any earlier sent or failure notification with the same
     * id. It uses the danger colour and the given text as the body.
     */
    private void showFailureNotification(Context context, String text) {
        NotificationCompat.Builder notifyFailureBuilder = new NotificationCompat.Builder(context,
                "wilma_message_notif");

        notifyFailureBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_send));
        notifyFailureBuilder.setContentTitle(context.getString(R.string.wilma_reply_failure));
        notifyFailureBuilder.setSmallIcon(R.drawable.ic_wilmapluslogo);
        notifyFailureBuilder.setColor(ContextCompat.getColor(context, R.color.colorDanger));
        notifyFailureBuilder.setContentText(text);
        NotificationManagerCompat notifyFailureManager = NotificationManagerCompat.from(context);
        Notification notificationFlagged = notifyFailureBuilder.build();
        notifyFailureManager.notify(notifId, notificationFlagged);
    }

    /**
     * Posts a title-only confirmation under notifId, replacing a failure notification with the
     * same id.
     */
    private void showSentNotification(Context context) {
        NotificationCompat.Builder notifySentBuilder = new NotificationCompat.Builder(context,
                "wilma_message_notif");

        notifySentBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_send));
        notifySentBuilder.setContentTitle(context.getString(R.string.wilma_reply_sent));
        notifySentBuilder.setSmallIcon(R.drawable.ic_wilmapluslogo);
        notifySentBuilder.setColor(ColorUtils.resolveAttrColor(context, R.attr.colorPrimary));

        NotificationManagerCompat notifySentManager = NotificationManagerCompat.from(context);
        Notification notificationFlagged = notifySentBuilder.build();
        notifySentManager.notify(notifId, notificationFlagged);
    }

    /**
     * Sends replyText in one of two ways. If the message allows a collated reply, it is posted as
     * a reply to that message. Otherwise a new message titled "RE: " + subject goes to the
     * original sender alone. Both API calls pass request id -1, and either way the method returns
     * right after the call. When the trimmed text is blank, the API is not called and the "empty
     * message" failure notification is shown.
     */
    private void sendReply(Message3 msg) {
        if (msg.isAllowCollatedReply()) {
            if (!replyText.trim().isEmpty()) {
                if (role != null) {
                    api.sendReply(this, -1, settings.buildProfileWith(account, role).getWilmaServerUrl(),
                            settings.buildProfileWith(account, role).getCookies(), msg, replyText,
                            settings.buildProfileWith(account, role).toFormRole());
                } else {
                    api.sendReply(this, -1, settings.buildProfile(account).getWilmaServerUrl(),
                            settings.buildProfile(account).getCookies(), msg, replyText,
                            settings.buildProfile(account).toFormRole());
                }
                return;
            }
        } else {
            if (!replyText.trim().isEmpty()) {
                List<Recipient> recipients = new ArrayList<>();
                String Bounce = "";
                // Sender types 1 to 5 map to recipient prefixes; any other type leaves Bounce
                // empty.
                if (msg.getSenderType() == 1) {
                    Bounce = "r_teacher";
                } else if (msg.getSenderType() == 2) {
                    Bounce = "r_student";
                } else if (msg.getSenderType() == 3) {
                    Bounce = "r_personnel";
                } else if (msg.getSenderType() == 4) {
                    Bounce = "r_guardian";
                } else if (msg.getSenderType() == 5) {
                    Bounce = "r_instructor";
                }
                Recipient recipient;
                // A guardian recipient (type 4) gets the id "senderId_passwdId" and the guardian's
                // name. Everyone else gets the sender id alone and the sender name.
                if (msg.getSenderType() == 4) {
                    recipient = (new Recipient(msg.getSenderId() + "_" + msg.getSenderPasswdId(), Bounce,
                            msg.getSenderGuardianName(), "",
                            null, true, false, new ArrayList<>(), new ArrayList<>()));
                } else {
                    recipient = (new Recipient(String.valueOf(msg.getSenderId()), Bounce,
                            msg.getSender(), "", null, true, false, new ArrayList<>(), new ArrayList<>()));
                }
                recipients.add(recipient);
                // The role-specific profile supplies the server URL, cookies and form role when a
                // role is present.
                if (role != null) {
                    api.sendMessage(this, -1, settings.buildProfileWith(account, role).getWilmaServerUrl(),
                            settings.buildProfileWith(account, role).getCookies(), "RE: " + msg.getSubject(),
                            replyText, recipients,
                            new MessageFlags(true, true), settings.buildProfileWith(account, role).toFormRole());
                } else {
                    api.sendMessage(this, -1, settings.buildProfile(account).getWilmaServerUrl(),
                            settings.buildProfile(account).getCookies(), "RE: " + msg.getSubject(),
                            replyText, recipients,
                            new MessageFlags(true, true), settings.buildProfile(account).toFormRole());
                }
                return;
            }
        }
        // Reached only when the trimmed reply is blank, because both send branches return first.
        showFailureNotification(context, context.getString(R.string.wilma_message_empty));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The client, repository and context are stored in fields because the later WilmaClient2
        // callbacks on this instance need them.
        api = WilmaClient2.getInstance(context);
        settings = AccountRepository.getInstance(context);
        this.context = context;

        // Returns null when the intent carries no RemoteInput results, which leads to the failure
        // branch below.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if (remoteInput != null && intent.getExtras() != null) {
            CharSequence replyChar = remoteInput.getCharSequence("replyer_key");
            notifId = intent.getExtras().getInt("notifID");
            int MSGID = intent.getExtras().getInt("messageID");
            Log.d(tag, "MSGID: " + MSGID);
            Log.d(tag, "NOTIFID: " + notifId);
            // The "account" extra is wrapped in a new SchoolAccount; the role is read only when
            // the extras contain its key, otherwise the field keeps its current value.
            account = new SchoolAccount(intent.getParcelableExtra("account"));
            if (intent.getExtras().containsKey("role")) {
                role = intent.getParcelableExtra("role");
            }
            pendingMessage = new Message3(MSGID);

            // The typed reply is turned into HTML first, then smileys are converted, then links
            // are wrapped.
            // Blank text stays empty, so that sendReply refuses it.
            String replyHtml = replyChar.toString().trim().isEmpty() ? "" : Html.toHtml(new SpannableString(replyChar));
            replyText = SmileyConverter.smileysToImages(replyHtml);
            replyText = replyText.replaceAll("(?:https|http)://([\\w/%.\\-?&=!#]+(?!.*\\[/))", "<a href=\"$0\">$1</a>");

            // The message is fetched before sending because sendReply needs its collated-reply
            // flag, subject and sender details.
            if (role != null) {
                api.fetchMessage(this, settings.buildProfileWith(account, role).getWilmaServerUrl(),
                        settings.buildProfileWith(account, role).getCookies(), pendingMessage);
            } else {
                api.fetchMessage(this, settings.buildProfile(account).getWilmaServerUrl(),
                        settings.buildProfile(account).getCookies(), pendingMessage);
            }
        } else {
            // With no reply results or no extras, only the fixed code "wplus-99" is shown as
            // failure text.
            showFailureNotification(context, "wplus-99");
        }
    }

    @Override
    public void onMessageRestored(int requestId, boolean status) {
    }

    /**
     * After a send, the setting string decides the notification style: Boolean.parseBoolean is
     * true only for "true" (any case), so null or other values fall back to the short "sent"
     * notification. The sent message becomes clientMessage and the fetched original becomes
     * message in the grouped view.
     */
    @Override
    public void onMessageSent(String requestId, Message3 message, int replyMID, int requestID) {
        if (Boolean.parseBoolean(settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey))) {
            showGroupedNotification(message, this.pendingMessage, context);
        } else {
            showSentNotification(context);
        }
    }

    @Override
    public void onMessageContentLoaded(String requestId, Message3 message, int replyMID, int requestID) {

    }

    @Override
    public void onMessageArchived(int requestId) {

    }

    @Override
    public void onMessageSent(int index) {

    }

    @Override
    public void onFilesLoaded(List<FileInfo> fileInfo, int requestId) {

    }

    @Override
    public void onMessageUnarchived(int requestId) {

    }

    /**
     * Any API error is shown as the map's toString text, for example "{key=value}", in the failure
     * notification.
     */
    @Override
    public void onError(HashMap<String, String> postArray, int requestId) {
        showFailureNotification(context, postArray.toString());
    }

    /**
     * Stores the loaded message so that a later grouped notification can merge it with the sent
     * message, then sends the reply.
     */
    @Override
    public void onMessageLoaded(Message3 message, int requestId) {
        pendingMessage = message;
        sendReply(message);
    }

    @Override
    public void onFileLoaded(FileInfo fileInfo, int requestId) {

    }

    @Override
    public void onMessagesLoaded(List<Message3> messages, String baseUrl, int requestId) {

    }

    @Override
    public void onMessagesMarkedRead(int requestId) {

    }

    @Override
    public void onGuardianDetailsLoaded(GuardianDetails guardianDetails, int requestId) {

    }

    /**
     * Same setting check as onMessageSent: "true" shows the reply thread of msg, anything else
     * shows the short "sent" notification.
     */
    @Override
    public void onReplyLoaded(int requestId, int replyMID, Message3 msg, Message2 replyObj) {
        if (Boolean.parseBoolean(settings.getCurrentUserString(AuthenticatorService.minimalisticNotifKey))) {
            showSingleNotification(msg, context, replyObj);
        } else {
            showSentNotification(context);
        }
    }

    @Override
    public void onTeachersLoaded(List<TeacherRecipient> teacherRecipients, int requestId) {

    }
}
