package com.lorvavo.alrara.wilma.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.widgets.exams.ExamsWidget;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;
import testing.SignedIn;

/** Job 79: a push arrives from Firebase and the service shows it, tells the open screens and refreshes the widgets. */
@RunWith(AppRunner.class)
public class PushNotificationJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Hands the service a push as Firebase delivers it: sender, id and the data map. */
    static void deliver(String... data) {
        // The message id is "m-" followed by the number of data strings, so four strings give
        // "m-4".
        RemoteMessage.Builder push = new RemoteMessage.Builder("418862307571@fcm.googleapis.com").setMessageId("m-" + data.length);
        // Arguments are read as key and value pairs. An odd count makes the last data[i + 1] go
        // past the end of the array.
        for (int i = 0; i < data.length; i += 2) push.addData(data[i], data[i + 1]);
        Robolectric.setupService(WilmaFirebaseMessagingService.class).onMessageReceived(push.build());
    }

    /** The first item of a list the school server gives the signed-in user. */
    static String first(SignedIn s, String path, String list) throws Exception {
        // A plain GET carrying the signed-in session cookie, as the app's own requests do.
        HttpURLConnection c = (HttpURLConnection) new URL(s.base + path).openConnection();
        c.setRequestProperty("Cookie", s.session());
        try (InputStream in = c.getInputStream()) {
            JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // The array's first element is re-serialized as JSON text so it can go into the push's
            // payload unchanged.
            return json.getAsJsonArray(list).get(0).toString();
        }
    }

    @Test
    public void aNewMessagePushIsShownWithTheWilmaSoundAndBroadcast() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            String message = first(s, "/messages/list", "Messages");
            deliver("type", "message", "payload", message);

            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            assertEquals(1, shown.size());
            Notification n = shown.get(0);
            assertEquals("wilma_message_notif", n.getChannelId());
            String subject = JsonParser.parseString(message).getAsJsonObject().get("Subject").getAsString();
            assertTrue(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(subject));
            // The channel's sound URI must end with "/" and the raw resource id of the Wilma
            // notification sound.
            assertTrue(notifications.getNotificationChannel("wilma_message_notif").getSound().toString().endsWith("/" + R.raw.wilma_notif));
            Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> WilmaFirebaseMessagingService.NEW_MESSAGE_ACTION.equals(i.getAction())).findFirst().orElseThrow();
            // The broadcast carries the pushed message's Id under "mID". The -1 fallback makes a
            // missing extra fail the comparison.
            assertEquals(JsonParser.parseString(message).getAsJsonObject().get("Id").getAsInt(), told.getIntExtra("mID", -1));
        }
    }

    @Test
    public void anExamPushNamesItsCourseAndRefreshesTheExamsWidget() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ExamsWidget.class, R.layout.exams_widget);
            // Clearing the recorded broadcasts after the widget is placed leaves only the ones the
            // push causes.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            String exam = first(s, "/exams", "Exams");
            deliver("type", "exam", "payload", exam);

            assertEquals(1, shadowOf(notifications).getAllNotifications().size());
            String text = String.valueOf(shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
            JsonObject sent = JsonParser.parseString(exam).getAsJsonObject();
            // The text starts with the course title, a colon and a space, then the exam name, both
            // taken from the pushed payload.
            assertTrue(text, text.startsWith(sent.get("CourseTitle").getAsString() + ": " + sent.get("Name").getAsString()));
            Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).findFirst().orElseThrow();
            // The update is addressed to the widget placed above as the first id in its array.
            assertEquals(widget, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
        }
    }

    @Test
    public void aKindWhoseSettingIsOffIsNotShown() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // Turning the message setting off for this account must stop the message kind from
            // being shown.
            s.repo.putUserData(AuthenticatorService.notifMsgKey, "false", s.account);
            deliver("type", "message", "payload", first(s, "/messages/list", "Messages"));
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }
    }

    @Test
    public void aPayloadThatDoesNotParseIsDropped() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            deliver("type", "message", "payload", "{not json");
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
            // A payload that is not JSON must produce no new-message broadcast either.
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> WilmaFirebaseMessagingService.NEW_MESSAGE_ACTION.equals(i.getAction())));
        }
    }
}
