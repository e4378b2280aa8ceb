/*
 * Turns pushes into notifications and widget refreshes, and offers static helpers that other code
 * calls after saved data changes. onMessageReceived sends widget pushes straight to refreshWidgets
 * and hands everything else to handlePush. handlePush picks the account, checks the setting for
 * that kind, parses the JSON payload with WilmaJsonMapper and calls one show method. All
 * notifications go through baseBuilder onto CHANNEL_ID. Messages use an id derived from profile
 * and message, which the reply and mark-read receivers act on. The other kinds use a tag plus the
 * item id. createChannel must run before anything is posted, which handlePush and
 * refreshNotifications ensure.
 */
package com.lorvavo.alrara.wilma.services;

import account.AccountRepository;

import account2.SchoolAccount;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import app.chat.ColorUtils;
import app.chat.WilmaJsonMapper;
import app.model2.ChildProfile;
import app.model2.Exam;
import app.model2.Message3;
import app.model2.Post;
import app.wilma.WilmaClient2;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.dialogs.NotificationClarifyDialog;
import com.lorvavo.alrara.ui.wilma.activities.viewers.ExamViewActivity;
import com.lorvavo.alrara.ui.wilma.activities.viewers.NewsViewActivity;
import com.lorvavo.alrara.ui.wilma.widgets.exams.ExamsWidget;
import com.lorvavo.alrara.ui.wilma.widgets.schedule.ScheduleWidget;

import html.ContentDecoder;
import json.JsonObjectWrapper;
import observations.Observation;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the pushes of the Wilma notification backend (WNS) and of the widget topic.
 * <p>
 * A push's data names its kind in {@code type}: {@code message}, {@code observation},
 * {@code exam}, {@code news} or {@code widgets}; the item itself comes in {@code payload} as the
 * school server's JSON of that item (the same shape the client's list requests return). The
 * account it is for is named by {@code user_id}, {@code user_type} and {@code server}; without
 * them, or when no stored account matches, the current account is used. Each kind is shown only
 * when its notification setting of that account is on (an unset setting counts as on).
 * <p>
 * A new message is also broadcast as {@link #NEW_MESSAGE_ACTION} to the open screens, which offer
 * to open it; exams and the widget topic refresh the home screen widgets.
 */
public class WilmaFirebaseMessagingService extends FirebaseMessagingService {

    /** The push sender of the Wilma notification backend; its tokens are registered there. */
    public static String messagesSenderId = "418862307571";

    /** The channel every Wilma notification (and the reply/mark-read results) is posted on. */
    public static final String CHANNEL_ID = "wilma_message_notif";
    /** What the open screens listen for; the message travels in the "message" extra. */
    public static final String NEW_MESSAGE_ACTION = "com.example.alrara.wilma.NEW_MESSAGE";
    /** The topic the backend uses to ask for a widget refresh. */
    public static final String WIDGETS_TOPIC = "update_widgets";

    /**
     * A tag plus the item id identifies a notification, so items of different kinds with equal ids
     * do not replace each other, and cancelTagged can remove one kind at once.
     */
    static final String TAG_EXAM = "wilma_exam";
    static final String TAG_OBSERVATION = "wilma_obs";
    static final String TAG_NEWS = "wilma_news";

    /**
     * Named as a string and opened with setClassName, so the viewer class is not referenced here
     * at compile time.
     */
    private static final String MESSAGE_VIEWER = "com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer";
    /**
     * Action set on the reply broadcast intent.
     */
    private static final String REPLY_ACTION = "com.appmaker.alrara.REPLY_MESSAGE";
    private static final String LOG_TAG = "WilmaFCM";

    // ------------------------------------------------------------------ static entry points

    /** Redraws every exams widget on the home screen from the saved exams. */
    public static void updateExamsWidget(Context context) {
        refreshWidgets(context, ExamsWidget.class);
    }

    /** Redraws every schedule widget on the home screen from the saved schedule. */
    public static void updateScheduleWidget(Context context) {
        refreshWidgets(context, ScheduleWidget.class);
    }

    /**
     * Called after saved school data changed: makes sure the notification channel exists and
     * redraws both widgets so they show the new data.
     */
    public static void refreshNotifications(Context context) {
        // A null context makes this helper do nothing.
        if (context == null)
            return;
        createChannel(context);
        updateExamsWidget(context);
        updateScheduleWidget(context);
    }

    /**
     * Called after the exams were loaded and shown: the exam notifications still in the shade are
     * now seen, so they are removed, and the exams widget is redrawn with the new list.
     */
    public static void syncNotifications(Context context) {
        if (context == null)
            return;
        // Only notifications tagged as exams are removed; messages, observations and news stay in
        // the shade.
        cancelTagged(context, TAG_EXAM);
        updateExamsWidget(context);
    }

    // ------------------------------------------------------------------ service

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String from = remoteMessage.getFrom();
        // A push counts as a widget refresh either when it comes from the widget topic (its from
        // ends in /topics/update_widgets) or when its type is widgets. Such a push shows nothing
        // and never reaches handlePush.
        if ((from != null && from.endsWith("/topics/" + WIDGETS_TOPIC)) || "widgets".equals(data.get("type"))) {
            updateExamsWidget(this);
            updateScheduleWidget(this);
            return;
        }
        // The boolean result is ignored here; it only tells callers whether something was shown.
        handlePush(this, data);
    }

    /**
     * A new token replaces the old one at the backend for every account that has any
     * notification on, with the account's settings (push/tokens/add).
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        registerToken(this, token);
    }

    /** Registers the token for each stored account with a notification setting on. */
    static void registerToken(Context context, String token) {
        AccountRepository accounts = AccountRepository.getInstance(context);
        WilmaClient2 client = WilmaClient2.getInstance(context);
        // Each account gets its own registration call. Accounts with all four kinds off are
        // skipped here, not unregistered.
        for (SchoolAccount account : accounts.getAccounts()) {
            boolean messages = isEnabled(accounts, account, AuthenticatorService.notifMsgKey);
            // The message setting alone is also passed as the last argument of registerPushToken.
            // For example, an account with only exams on is registered with false.
            boolean any = messages
                    || isEnabled(accounts, account, AuthenticatorService.notifExamsKey)
                    || isEnabled(accounts, account, AuthenticatorService.notifObsKey)
                    || isEnabled(accounts, account, AuthenticatorService.notifNewsKey);
            if (!any)
                continue;
            // The listener only logs, so a failed registration is not retried here.
            client.registerPushToken(new WilmaClient2.SessionListener() {
                @Override
                public void onError(HashMap<String, String> errors, int code) {
                    Log.w(LOG_TAG, "Token registration failed (" + code + "): " + errors);
                }

                @Override
                public void onRegistered(int code) {
                    Log.d(LOG_TAG, "Token registered for " + account.getAccount().name);
                }

                @Override
                public void onUnregistered(int code) {
                }
            }, account, null, token, messages);
        }
    }

    /**
     * Shows the push of the data's kind for its account. Returns false when it was not shown
     * (unknown kind, no account, setting off, or a payload that does not parse).
     */
    static boolean handlePush(Context context, Map<String, String> data) {
        String type = data.get("type");
        String payload = data.get("payload");
        // A push without a type or payload is dropped before any account lookup.
        if (type == null || payload == null)
            return false;
        AccountRepository accounts = AccountRepository.getInstance(context);
        // Falls back to the current account when the push names no account or one that does not
        // match.
        SchoolAccount account = findAccount(accounts, data);
        if (account == null)
            return false;
        // The profile supplies the cookies, server and ids used in the broadcast, the intents and
        // the message notification id.
        ChildProfile profile = accounts.buildProfile(account);
        // The channel is made sure of before anything is posted, since from Android 8.0 a
        // notification on a missing channel is not shown.
        createChannel(context);
        try {
            // Parsing runs inside the try, so a malformed payload or a mapper failure ends in the
            // catch and returns false rather than failing the service.
            JsonObjectWrapper json = new JsonObjectWrapper(payload);
            WilmaJsonMapper mapper = new WilmaJsonMapper();
            switch (type) {
                case "message":
                    // Each kind checks its own setting before parsing, so a disabled kind is never
                    // parsed.
                    if (!isEnabled(accounts, account, AuthenticatorService.notifMsgKey))
                        return false;
                    Message3 message = mapper.parseMessage(json);
                    // The broadcast goes out before the notification, and both happen for every
                    // enabled message.
                    broadcastNewMessage(context, message, profile);
                    showMessage(context, accounts, account, profile, message);
                    return true;
                case "observation":
                    if (!isEnabled(accounts, account, AuthenticatorService.notifObsKey))
                        return false;
                    showObservation(context, account, profile, mapper.parseEvent(json));
                    return true;
                case "exam":
                    if (!isEnabled(accounts, account, AuthenticatorService.notifExamsKey))
                        return false;
                    showExam(context, account, profile, mapper.parseExam(json));
                    // Only exam pushes also redraw the exams widget; the schedule widget is not
                    // touched.
                    updateExamsWidget(context);
                    return true;
                case "news":
                    if (!isEnabled(accounts, account, AuthenticatorService.notifNewsKey))
                        return false;
                    showNews(context, account, profile, mapper.parseNews(json));
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception from parsing or from a show method is logged with the type and counts
            // as not shown.
            Log.w(LOG_TAG, "Push of type " + type + " not shown", e);
            return false;
        }
    }

    // ------------------------------------------------------------------ accounts and settings

    private static SchoolAccount findAccount(AccountRepository accounts, Map<String, String> data) {
        String userId = data.get("user_id");
        String userType = data.get("user_type");
        String server = data.get("server");
        // All three fields are needed for a lookup; a partial set goes straight to the fallback.
        if (userId != null && userType != null && server != null) {
            try {
                // A non-numeric user_id or user_type, such as "abc", throws NumberFormatException,
                // which is caught below and also leads to the fallback.
                SchoolAccount found = accounts.findAccount(Integer.parseInt(userId), Integer.parseInt(userType), server);
                if (found != null)
                    return found;
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "No account for push user " + userId, e);
            }
        }
        try {
            // With no stored accounts, or an exception from the repository, the result is null and
            // handlePush shows nothing.
            return accounts.hasAccounts() ? accounts.getCurrentAccount() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An unset setting counts as on, like the notification settings screen's defaults. */
    private static boolean isEnabled(AccountRepository accounts, SchoolAccount account, String key) {
        String value = accounts.getUserString(account, key);
        // Only a case-insensitive "true" counts as on among set values: "TRUE" is on, "no" is off,
        // and an empty or missing value is on.
        return value == null || value.isEmpty() || Boolean.parseBoolean(value);
    }

    // ------------------------------------------------------------------ notifications

    /** The channel with the Wilma sound; from Android 8.0 the channel's sound is what plays. */
    static void createChannel(Context context) {
        // Before Android 8.0 there are no channels, and baseBuilder sets the sound on each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is not recreated, so its name, importance and sound stay as first
        // created or as the user changed them.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null)
            return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.wfms_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.wfms_channel_description));
        channel.setSound(soundUri(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        manager.createNotificationChannel(channel);
    }

    private static Uri soundUri(Context context) {
        // Refers to the raw sound resource by its numeric id inside this app's package.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.wilma_notif);
    }

    private static NotificationCompat.Builder baseBuilder(Context context, String title, String text) {
        // Holds the settings shared by all kinds; each show method then adds its own intent,
        // actions and id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_wilmapluslogo)
                .setColor(ColorUtils.resolveAttrColor(context, R.attr.colorPrimary))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri(context));
        }
        return builder;
    }

    private static int immutableFlags() {
        // FLAG_IMMUTABLE is added from Android 6.0. FLAG_UPDATE_CURRENT makes a matching pending
        // intent take the new extras.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /** The same id WilmaReplyReceiver uses for a conversation, so its result replaces this one. */
    static int messageNotificationId(ChildProfile profile, Message3 message) {
        // The sum of the profile's primus id, its type and the message id. For example, 1200 + 1 +
        // 345 gives 1546.
        return profile.getPrimusId() + profile.getType() + message.getId();
    }

    private static String plainText(String html) {
        // HTML is reduced to its text, and null gives an empty string.
        return html == null ? "" : ContentDecoder.parse(html).text();
    }

    private static boolean isJson(String text) {
        try {
            // Content that parses as a JSON object is what showMessage treats as encrypted.
            new JsonObjectWrapper(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Tells the open screens; they offer to open the message. */
    private static void broadcastNewMessage(Context context, Message3 message, ChildProfile profile) {
        Intent intent = new Intent(NEW_MESSAGE_ACTION);
        // Limited to this app's package, so only its own receivers get the message.
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("mID", message.getId());
        // An empty position is sent along with the message, the same as the open intent below.
        intent.putExtra("position", "");
        intent.putExtra("wilmaCookies", profile.getCookies());
        intent.putExtra("wilmaServer", profile.getWilmaServerUrl());
        context.sendBroadcast(intent);
    }

    private static void showMessage(Context context, AccountRepository accounts, SchoolAccount account,
                                    ChildProfile profile, Message3 message) {
        // One id serves as the notification id and as the request code of the open and reply
        // intents, so a repeated push for the same message replaces both the notification and its
        // pending intents.
        int notifId = messageNotificationId(profile, message);
        String sender = message.getSender() != null ? message.getSender() : "";
        String subject = message.getSubject() != null ? message.getSubject() : "";
        String content = plainText(message.getContentHtml());
        // Empty content is never treated as encrypted. JSON content is replaced by a fixed notice
        // and gets no reply action.
        boolean encrypted = !content.isEmpty() && isJson(content);
        if (encrypted)
            content = context.getString(R.string.wilma_message_encrypted_notification);
        // The subject alone when there is no content, otherwise the subject and the content on two
        // lines.
        String text = content.isEmpty() ? subject : subject + "\n" + content;

        NotificationCompat.Builder builder = baseBuilder(context,
                context.getString(R.string.wfms_new_message_from, sender), text);

        // With minimal notifications on, the message is shown as a conversation line, like the
        // reply receiver shows the thread after a reply.
        if (Boolean.parseBoolean(accounts.getUserString(account, AuthenticatorService.minimalisticNotifKey))) {
            Person me = new Person.Builder().setName(profile.getName())
                    .setKey(profile.getPrimusId() + "_" + profile.getType()).build();
            Person from = new Person.Builder().setName(sender)
                    .setKey(message.getSenderId() + "_" + message.getSenderType()).build();
            // Falls back to the current time when the message has no timestamp.
            long time = message.getTimeStamp() != null ? message.getTimeStamp().getTime() : System.currentTimeMillis();
            // This setStyle replaces the BigTextStyle that baseBuilder set.
            builder.setStyle(new NotificationCompat.MessagingStyle(me)
                    .setConversationTitle(subject)
                    .addMessage(content.isEmpty() ? subject : content, time, from));
        }

        // Opens the message thread.
        Intent open = new Intent().setClassName(context.getPackageName(), MESSAGE_VIEWER);
        // The message id is also set as the message's messageId before the message is put into the
        // intent.
        message.setMessageId(message.getId());
        open.putExtra("message", message);
        open.putExtra("mID", message.getId());
        open.putExtra("position", "");
        open.putExtra("account", account.getAccount());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code notifId keeps the open intents of different messages apart, so
        // FLAG_UPDATE_CURRENT does not overwrite one message's extras with another's.
        builder.setContentIntent(PendingIntent.getActivity(context, notifId, open, immutableFlags()));

        // Reply from the notification (not for encrypted messages, which need the viewer).
        if (!encrypted) {
            Bundle ids = new Bundle();
            ids.putInt("notifID", notifId);
            ids.putInt("messageID", message.getId());
            // The typed reply is returned under this key, and the ids also travel as the input's
            // extras.
            RemoteInput remoteInput = new RemoteInput.Builder("replyer_key")
                    .setLabel(context.getString(R.string.wilma_message_reply_content))
                    .addExtras(ids)
                    .build();
            Intent reply = new Intent(context, WilmaReplyReceiver.class);
            reply.setAction(REPLY_ACTION);
            reply.putExtra("notifID", notifId);
            reply.putExtra("messageID", message.getId());
            reply.putExtra("account", account.getAccount());
            // From Android 12 the intent must be mutable so the system can add the typed reply to
            // it; before that only FLAG_UPDATE_CURRENT is set.
            PendingIntent replyIntent = PendingIntent.getBroadcast(context, notifId, reply,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reply_black_24dp,
                    context.getString(R.string.wilma_message_reply), replyIntent)
                    .addRemoteInput(remoteInput).build());
        }

        // Mark as read; the receiver removes this notification when the server confirms.
        Intent markRead = new Intent(context, WilmaMarkReadReceiver.class);
        markRead.putExtra("notifID", notifId);
        markRead.putExtra("messageID", message.getId());
        markRead.putExtra("account", account.getAccount());
        builder.addAction(R.drawable.ic_done, context.getString(R.string.wfms_mark_read),
                PendingIntent.getBroadcast(context, notifId + 1, markRead, immutableFlags()));

        // Posted without a tag, unlike the other kinds, so cancelTagged never removes message
        // notifications.
        NotificationManagerCompat.from(context).notify(notifId, builder.build());
    }

    private static void showObservation(Context context, SchoolAccount account, ChildProfile profile, Observation observation) {
        // Parts are separated only when both sides exist: type and course on one line joined by a
        // dot, the info below. For example, only info gives just the info text.
        StringBuilder text = new StringBuilder();
        if (observation.getTypeName() != null)
            text.append(observation.getTypeName());
        if (observation.getCourse() != null && observation.getCourse().getName() != null)
            text.append(text.length() > 0 ? " · " : "").append(observation.getCourse().getName());
        if (observation.getObservationInfo() != null && !observation.getObservationInfo().isEmpty())
            text.append(text.length() > 0 ? "\n" : "").append(plainText(observation.getObservationInfo()));

        NotificationCompat.Builder builder = baseBuilder(context,
                context.getString(R.string.wfms_new_observation), text.toString());
        // Opens the excuse dialog for this observation.
        Intent open = new Intent(context, NotificationClarifyDialog.class);
        open.putExtra("account", account.getAccount());
        open.putExtra("authparams", profile);
        open.putExtra("obs", observation);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, observation.getId(), open, immutableFlags()));
        // The observation id is both the request code and, with TAG_OBSERVATION, the notification
        // id, so a repeated push for it replaces the earlier notification.
        NotificationManagerCompat.from(context).notify(TAG_OBSERVATION, observation.getId(), builder.build());
    }

    private static void showExam(Context context, SchoolAccount account, ChildProfile profile, Exam exam) {
        // Builds text such as "Math: Test 1", with the date on a second line in the device's short
        // date format.
        StringBuilder text = new StringBuilder();
        if (exam.getCourse() != null && exam.getCourse().getCourseName() != null)
            text.append(exam.getCourse().getCourseName());
        if (exam.getName() != null)
            text.append(text.length() > 0 ? ": " : "").append(exam.getName());
        if (exam.getDate() != null)
            text.append(text.length() > 0 ? "\n" : "")
                    .append(android.text.format.DateFormat.getDateFormat(context).format(exam.getDate()));

        NotificationCompat.Builder builder = baseBuilder(context,
                context.getString(R.string.wfms_new_exam), text.toString());
        Intent open = new Intent(context, ExamViewActivity.class);
        open.putExtra("exam", exam);
        open.putExtra("account", account.getAccount());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Falls back to getExamId when getId is 0. For example, id 0 and exam id 88 posts under
        // TAG_EXAM with id 88.
        int id = exam.getId() != 0 ? exam.getId() : exam.getExamId();
        builder.setContentIntent(PendingIntent.getActivity(context, id, open, immutableFlags()));
        NotificationManagerCompat.from(context).notify(TAG_EXAM, id, builder.build());
    }

    private static void showNews(Context context, SchoolAccount account, ChildProfile profile, Post news) {
        // The topic becomes the title, and without one the generic news string is the title. That
        // string is always the subtext.
        String title = news.getTopic() != null ? news.getTopic() : context.getString(R.string.wfms_new_news);
        StringBuilder text = new StringBuilder();
        if (news.getCreator() != null)
            text.append(news.getCreator());
        if (news.getDescription() != null && !news.getDescription().isEmpty())
            text.append(text.length() > 0 ? "\n" : "").append(plainText(news.getDescription()));

        NotificationCompat.Builder builder = baseBuilder(context, title, text.toString());
        builder.setSubText(context.getString(R.string.wfms_new_news));
        Intent open = new Intent(context, NewsViewActivity.class);
        open.putExtra("news", news);
        open.putExtra("account", account.getAccount());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, news.getId(), open, immutableFlags()));
        NotificationManagerCompat.from(context).notify(TAG_NEWS, news.getId(), builder.build());
    }

    /** Removes the shown notifications of one kind (listing them needs Android 6.0). */
    private static void cancelTagged(Context context, String tag) {
        // getActiveNotifications needs Android 6.0, so on older versions nothing is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        // Only this app's active notifications are listed, and each one with the matching tag is
        // cancelled by tag and id.
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (tag.equals(shown.getTag())) {
                manager.cancel(shown.getTag(), shown.getId());
            }
        }
    }

    // ------------------------------------------------------------------ widgets

    /** Sends the provider an update for all its widget ids and reloads their lists. */
    private static void refreshWidgets(Context context, Class<?> provider) {
        if (context == null)
            return;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        if (manager == null)
            return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(appContext, provider));
        // When none of this provider's widgets are placed, nothing is sent.
        if (ids == null || ids.length == 0)
            return;
        Intent update = new Intent(appContext, provider);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The broadcast delivers the ids to the provider's update handling, and the next call
        // makes the view with id list in each widget reload its data.
        appContext.sendBroadcast(update);
        manager.notifyAppWidgetViewDataChanged(ids, R.id.list);
    }
}
