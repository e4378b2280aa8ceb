/*
 * Tests the message viewer reached the way a user reaches it. The main screen starts on the
 * messages task, and `tapInList` clicks a folder row and then a message row. `MessageViewer` is
 * built from the intent that click started. Since the window draws no frames, `layOut` is forced
 * on each list before its rows are read. `rowText` reads one text view from a thread row, giving
 * "" while the row is not laid out, so `await` polls keep trying. The tests cover marking as read,
 * replies that succeed, are empty or are refused, collated threads, linked addresses, the details
 * sheet across recreation, and delete with undo.
 */
package com.lorvavo.alrara.ui.wilma.activities.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.recyclerview.widget.RecyclerView;
import app.messages2.MessageDetailsSheet;
import app.model2.ResourceParam;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 27: a message thread opened from the message list, and a reply written under it. */
@RunWith(AppRunner.class)
public class MessageThreadJobTest {

    /** Opens the folder, taps the message in the list of the main screen and starts the viewer with the intent that tap sends. */
    public static MessageViewer openFromList(SignedIn s, String folder, int messageId) {
        // Runs before the main screen is built, so that the screen's first load already sees it.
        MessagesOnServer.online(s);
        // The "task" extra of "messages" makes the main screen open on the message list.
        Intent task = new Intent(RuntimeEnvironment.getApplication(), WilmaClient.class).putExtra("task", "messages");
        return openFromList(Robolectric.buildActivity(WilmaClient.class, task).setup().get(), folder, messageId);
    }

    /**
     * Takes an existing main screen, so a caller can keep it and later feed the viewer's result
     * back to it.
     */
    static MessageViewer openFromList(WilmaClient main, String folder, int messageId) {
        MessageViewer viewer = Robolectric.buildActivity(MessageViewer.class, tapInList(main, folder, messageId)).setup().get();
        RecyclerView thread = viewer.findViewById(R.id.messagesView);
        // Waits until the thread shows at least one row.
        SignedIn.await(() -> thread.getChildCount() > 0 ? true : null);
        return viewer;
    }

    /** Taps the folder, then the message in it, in the main screen's list; the screen the tap starts. */
    static Intent tapInList(WilmaClient main, String folder, int messageId) {
        RecyclerView list = main.findViewById(R.id.messagesRecyclerView);
        // A folder row matches when its text starts with the name plus " (" and does not end in
        // "(0)". For "Unread", "Unread (1)" matches and "Unread (0)" keeps the wait going.
        SignedIn.await(() -> {
            // Layout is redone on each poll, because rows only appear after a layout and the
            // adapter may change between polls.
            layOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.foldername);
                if (name != null && name.getText().toString().startsWith(folder + " (") && !name.getText().toString().endsWith("(0)")) return list.getChildAt(i);
            }
            return null;
        }).performClick();
        SignedIn.await(() -> {
            layOut(list);
            // Message rows are matched by a view id equal to the message id.
            for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).getId() == messageId) return list.getChildAt(i);
            return null;
        }).performClick();
        // Robolectric's `getNextStartedActivity` removes the intent from the queue of started
        // activities, so a second call would not return it again.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads only the rows laid out at the moment and does no layout itself. Callers poll it inside
     * `await` after `tapInList` has laid the list out.
     */
    static java.util.List<String> folderNames(WilmaClient main) {
        RecyclerView list = main.findViewById(R.id.messagesRecyclerView);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.foldername);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    static String rowText(MessageViewer viewer, int row, int id) {
        RecyclerView thread = viewer.findViewById(R.id.messagesView);
        layOut(thread);
        // The holder is null for a row not laid out. The empty string returned then lets polling
        // conditions fail quietly instead of throwing.
        RecyclerView.ViewHolder holder = thread.findViewHolderForAdapterPosition(row);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall enough for all its rows, as a frame would (the screen's window gets no frames under the test). */
    static void layOut(View list) {
        // Exact specs of 480 by 4000 force that size whatever the parent is. 4000 leaves room for
        // every row the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    /**
     * Only types and clicks send, with no wait. Callers poll for the outcome.
     */
    static void reply(MessageViewer viewer, String text) {
        ((EditText) viewer.findViewById(R.id.messageEditText)).setText(text);
        viewer.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void threadOpensFromTheListIsReadAndAReplyReachesTheSender() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessageViewer viewer = openFromList(s, "Unread", 1002);
            assertEquals("Christmas party", viewer.getTitle().toString());
            assertEquals("The school's Christmas party is on 21.12. at 10:00 in the gym.", rowText(viewer, 0, R.id.shortMessageBody));
            // Waits until the server's record for message 1002 has changed to the expected string
            // after the thread was opened.
            SignedIn.await(() -> "inbox 0 Christmas party".equals(MessagesOnServer.mailbox(s).get(1002)) ? true : null);
            // The viewer sets `RESULT_OK` once the message has been opened.
            assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

            reply(viewer, "We will be there.");
            // The server stores the reply as a separate message whose subject has "RE: " added in
            // front.
            SignedIn.await(() -> MessagesOnServer.mailbox(s).containsValue("outbox 0 RE: Christmas party") ? true : null);
            // The reply is shown as row 1, under the original message at row 0.
            SignedIn.await(() -> rowText(viewer, 1, R.id.text_send_status).equals("Message sent") ? true : null);
            assertEquals("We will be there.", rowText(viewer, 1, R.id.shortMessageBody));
        }
    }

    /** The sheet of a message's details, opened from the selection bar's menu, stays when the screen turns. */
    @Test
    public void messageDetailsStayWhenTheScreenTurns() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            Intent task = new Intent(RuntimeEnvironment.getApplication(), WilmaClient.class).putExtra("task", "messages");
            // Kept as a controller and not just an activity, so that `recreate` can be called
            // later.
            ActivityController<MessageViewer> screen = Robolectric.buildActivity(MessageViewer.class, tapInList(Robolectric.buildActivity(WilmaClient.class, task).setup().get(), "Unread", 1002)).setup();
            MessageViewer viewer = screen.get();
            RecyclerView thread = viewer.findViewById(R.id.messagesView);
            SignedIn.await(() -> thread.getChildCount() > 0 ? true : null);
            // The long click starts the selection bar. Idling the main looper lets it appear
            // before its overflow is opened.
            thread.getChildAt(0).performLongClick();
            ShadowLooper.idleMainLooper();
            ((ActionBarContextView) viewer.findViewById(androidx.appcompat.R.id.action_mode_bar)).showOverflowMenu();
            ShadowLooper.idleMainLooper();
            // The overflow menu opens as a popup window whose content view is the list of its
            // items.
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            for (int i = 0; i < menu.getChildCount(); i++) {
                // Clicks each item whose text starts with the details string, using position `i`
                // as both position and id.
                if (MainScreen.text(menu.getChildAt(i)).startsWith(viewer.getString(R.string.wilma_loginerror_details))) menu.performItemClick(menu.getChildAt(i), i, i);
            }
            ShadowLooper.idleMainLooper();
            String sender = detailsShown(viewer).getParamValue();

            // `recreate` destroys the activity and builds a new one, as a screen turn does.
            // `screen.get()` then returns the new instance.
            screen.recreate();
            assertEquals(sender, detailsShown(screen.get()).getParamValue());
        }
    }

    /** The sender row of the details sheet the screen shows. */
    private static ResourceParam detailsShown(MessageViewer viewer) {
        // Only a sheet whose dialog exists counts, so the wait also covers the time before a
        // restored sheet has built its dialog.
        MessageDetailsSheet sheet = SignedIn.await(() -> (MessageDetailsSheet) viewer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MessageDetailsSheet && ((MessageDetailsSheet) f).getDialog() != null).findFirst().orElse(null));
        ListView rows = sheet.getDialog().findViewById(R.id.detailsList);
        return (ResourceParam) rows.getAdapter().getItem(2);
    }

    @Test
    public void anEmptyReplyIsRefusedOnTheBox() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessageViewer viewer = openFromList(s, "Inbox", 1003);
            // A reply of only spaces counts as empty.
            reply(viewer, "   ");
            EditText box = viewer.findViewById(R.id.messageEditText);
            assertEquals(viewer.getString(R.string.wilma_no_content_error), String.valueOf(box.getError()));
            // Message 1003's thread still has its 2 rows, so nothing was added for the refused
            // reply.
            assertEquals(2, ((RecyclerView) viewer.findViewById(R.id.messagesView)).getAdapter().getItemCount());
        }
    }

    @Test
    public void aReplyTheServerRefusesIsMarkedFailed() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessageViewer viewer = openFromList(s, "Inbox", 1003);
            // With the server stopped, the send fails. The failed reply becomes row 2, after the 2
            // existing rows.
            s.server.stop();
            reply(viewer, "Noted twice.");
            SignedIn.await(() -> rowText(viewer, 2, R.id.text_send_status).equals(viewer.getString(R.string.wilma_message_failed)) ? true : null);
            assertFalse(viewer.isFinishing());
        }
    }

    @Test
    public void onAMessageWithCollatedRepliesTheReplyJoinsItsThread() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.sendCollatedReplyMessage(s);
            MessageViewer viewer = openFromList(s, "Sent", 5000);
            reply(viewer, "Forms are due Friday.");
            SignedIn.await(() -> rowText(viewer, 1, R.id.text_send_status).equals("Message sent") ? true : null);
            // A second viewer built from the same intent loads the thread again, so the reply at
            // row 1 must come from the server.
            MessageViewer again = Robolectric.buildActivity(MessageViewer.class, viewer.getIntent()).setup().get();
            SignedIn.await(() -> rowText(again, 1, R.id.shortMessageBody).equals("Forms are due Friday.") ? true : null);
        }
    }

    @Test
    public void aLinkInsideASentMessageIsLinked() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // Sends a message straight to the server with the session cookie, without the app. The
            // viewer then opens it from "Sent" as message 5000.
            java.net.HttpURLConnection send = (java.net.HttpURLConnection) new java.net.URL(s.base + "/messages/send").openConnection();
            send.setRequestProperty("Cookie", s.session());
            send.setDoOutput(true);
            send.getOutputStream().write(("Subject=Trip+forms&Recipients=r_student%3A201&Body="
                    + java.net.URLEncoder.encode("<p>The forms are at https://forms.example/trip?id=7 until Friday.</p>", "UTF-8")).getBytes());
            assertEquals(200, send.getResponseCode());
            MessageViewer viewer = openFromList(s, "Sent", 5000);
            RecyclerView thread = viewer.findViewById(R.id.messagesView);
            layOut(thread);
            TextView body = thread.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shortMessageBody);
            // Collects every URL span over the whole body. There must be exactly one, ending at
            // the space before the words that follow the address.
            android.text.style.URLSpan[] links = ((android.text.Spanned) body.getText()).getSpans(0, body.getText().length(), android.text.style.URLSpan.class);
            assertEquals(1, links.length);
            assertEquals("https://forms.example/trip?id=7", links[0].getURL());
        }
    }

    @Test
    public void deletedInTheViewerTheMessageLeavesTheListAndUndoRestoresIt() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            Intent task = new Intent(RuntimeEnvironment.getApplication(), WilmaClient.class).putExtra("task", "messages");
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class, task).setup().get();
            MessageViewer viewer = openFromList(main, "Inbox", 1003);
            // Deleting moves the server record into the trash and finishes the viewer.
            shadowOf(viewer).clickMenuItem(R.id.msgviewerDelete);
            SignedIn.await(() -> viewer.isFinishing() ? true : null);
            assertEquals("trash 0 Absence on Tuesday", MessagesOnServer.mailbox(s).get(1003));

            // Passes the viewer's result code and intent to the main screen, as the system would
            // when the viewer closes.
            shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
            // The count drops to "(0)" after the delete. Clicking the snackbar's action then
            // restores both the server record and a count of "(1)".
            SignedIn.await(() -> folderNames(main).contains("Inbox (0)") ? true : null);
            SignedIn.<View>await(() -> main.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
            SignedIn.await(() -> "inbox 0 Absence on Tuesday".equals(MessagesOnServer.mailbox(s).get(1003)) ? true : null);
            SignedIn.await(() -> folderNames(main).contains("Inbox (1)") ? true : null);
        }
    }
}
