/*
 * Robolectric tests, signed in as the teacher, of the main screen's message list opened with task
 * "messages". open puts the mailbox on the server and starts the screen. rows forces a layout and
 * reads each row's folder name or subject in order, and await polls rows for a text and hands back
 * that row's view. swipe and tapSnackbarAction stand in for the gestures the tests need. Each test
 * checks the rows as shown and MessagesOnServer.mailbox entries by message id; for example 1002
 * reads "archive 1 Christmas party" after the Christmas party message is archived.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 25: the message list of the main screen (task "messages"): folders, archive, delete with undo, mark all read. */
@RunWith(AppRunner.class)
public class MessageListJobTest {

    static WilmaClient open(SignedIn s) {
        // The mailbox has to be online before the activity is built, because setup() runs the
        // screen through resume and its first load.
        MessagesOnServer.online(s);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WilmaClient.class).putExtra("task", "messages");
        return Robolectric.buildActivity(WilmaClient.class, intent).setup().get();
    }

    /** The texts of the list's rows as shown (folder names, message subjects). */
    static List<String> rows(WilmaClient activity) {
        RecyclerView list = activity.findViewById(R.id.messagesRecyclerView);
        // Robolectric does not lay out the list by itself, so without this measure and layout
        // there would be no children to read. The 4000-pixel height lets every folder and message
        // row fit, so the list read back is the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.foldername);
            // A folder header has a foldername view; any other row is a message row, and its
            // messageSubject is read instead.
            out.add(String.valueOf((t != null ? t : (TextView) list.getChildAt(i).findViewById(R.id.messageSubject)).getText()));
        }
        return out;
    }

    /** Waits until the list shows the row. */
    static View await(WilmaClient activity, String text) {
        return SignedIn.await(() -> {
            // rows() reads the children in order, so the index in the text list is also the child
            // index of that row; each poll lays the list out again.
            int i = rows(activity).indexOf(text);
            return i < 0 ? null : ((RecyclerView) activity.findViewById(R.id.messagesRecyclerView)).getChildAt(i);
        });
    }

    /** The end of a swipe on the row, as ItemTouchHelper reports it to the list's swipe callback. */
    static void swipe(WilmaClient activity, View row, int direction) throws Exception {
        RecyclerView list = activity.findViewById(R.id.messagesRecyclerView);
        // ItemTouchHelper attaches itself as an item decoration, so it is found among the
        // decorations. If no helper is attached, nothing happens.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper helper) {
                // The callback is held in a private field, so it is read by reflection and
                // onSwiped is called directly with the row's holder, skipping the drag itself.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.getChildViewHolder(row), direction);
            }
        }
    }

    @Test
    public void foldersShowTheMailboxAndASwipeRightArchivesOnTheServer() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            // Waiting for the message first ensures the load has finished before the whole list is
            // compared.
            await(activity, "Christmas party");
            assertEquals(List.of("Unread (1)", "Christmas party", "Inbox (1)", "Sent (2)", "Archive (0)", "Drafts (0)"), rows(activity));

            swipe(activity, await(activity, "Christmas party"), ItemTouchHelper.RIGHT);
            await(activity, "Archive (1)");
            assertEquals("archive 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    /** Both folders open: the archived message leaves one and shows once in the other, and Undo moves it back. */
    @Test
    public void archivingBetweenTwoOpenFoldersShowsEachMessageOnceAndUndoMovesItBack() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            await(activity, "Christmas party");
            // Opening the Archive folder too means both folders are expanded. After the swipe, the
            // message must move from under Unread to under Archive and appear only once.
            await(activity, "Archive (0)").performClick();
            swipe(activity, await(activity, "Christmas party"), ItemTouchHelper.RIGHT);
            await(activity, "Archive (1)");
            assertEquals(List.of("Unread (0)", "Inbox (1)", "Sent (2)", "Archive (1)", "Christmas party", "Drafts (0)"), rows(activity));

            tapSnackbarAction(activity);
            await(activity, "Unread (1)");
            assertEquals(List.of("Unread (1)", "Christmas party", "Inbox (1)", "Sent (2)", "Archive (0)", "Drafts (0)"), rows(activity));
        }
    }

    @Test
    public void anArchiveTheServerCannotTakeLeavesTheMessageInItsFolder() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            View row = await(activity, "Christmas party");
            // The row is found while the server is up; the swipe then fails, and the shown error
            // plus unchanged rows prove the message stayed in its folder.
            s.server.stop();
            swipe(activity, row, ItemTouchHelper.RIGHT);
            String error = activity.getString(R.string.unable_to_connect);
            SignedIn.await(() -> MainScreen.text(activity.getWindow().getDecorView()).contains(error) ? true : null);
            assertEquals(List.of("Unread (1)", "Christmas party", "Inbox (1)", "Sent (2)", "Archive (0)", "Drafts (0)"), rows(activity));
        }
    }

    static MessagesFragment fragment(WilmaClient activity) {
        return (MessagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.wilmaFragmentFrame);
    }

    /** Taps the action of the snackbar the list shows now. */
    static void tapSnackbarAction(WilmaClient activity) {
        // The snackbar is the one the fragment keeps in its snackbar field; its action button has
        // Material's snackbar_action id.
        View action = fragment(activity).snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
    }

    /** A reload from the cache (as after a sign-in) leaves the folders the list shows alone until the main thread takes its result. */
    @Test
    public void reloadFromTheCacheRegroupsTheShownFoldersOnlyOnTheMainThread() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            await(activity, "Christmas party");
            MessagesFragment fragment = fragment(activity);
            // These are copies, so later changes to the fragment's lists cannot alter the
            // snapshots being compared.
            List<Object> shown = new ArrayList<>(fragment.folders);
            List<Object> unread = new ArrayList<>(fragment.folders.get(0).getMessageList());

            fragment.loadMessages();
            // loadMessages reads the cache on the fragment's private executor. Shutting it down
            // and waiting for it lets the background part finish while the main looper does not
            // run, so anything posted to the main thread has not been applied yet when the folders
            // are compared.
            Field executor = MessagesFragment.class.getDeclaredField("executor");
            executor.setAccessible(true);
            java.util.concurrent.ExecutorService cacheRead = (java.util.concurrent.ExecutorService) executor.get(fragment);
            cacheRead.shutdown();
            cacheRead.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(shown, new ArrayList<Object>(fragment.folders));
            assertEquals(unread, new ArrayList<Object>(fragment.folders.get(0).getMessageList()));

            // Once the main thread is allowed to run again, the list must still show the message.
            await(activity, "Christmas party");
        }
    }

    @Test
    public void swipeLeftDeletesOnTheServerAndUndoBringsItBack() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            // A left swipe sends the message to the trash; the Unread count dropping to 0 shows
            // that the list has been updated.
            swipe(activity, await(activity, "Christmas party"), ItemTouchHelper.LEFT);
            await(activity, "Unread (0)");
            assertEquals("trash 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));

            tapSnackbarAction(activity);
            await(activity, "Unread (1)");
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void longPressSelectsAndTheActionBarArchivesTheSelection() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            await(activity, "Christmas party").performLongClick();
            // Idling runs the work the long press posted, including starting the action mode that
            // the selection uses.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            MessagesFragment fragment = fragment(activity);
            assertEquals(1, fragment.messageAdapter.getSelectedMessages().size());

            // A RoboMenuItem with the archive_multi id is passed to the action-mode callback, as
            // the action bar would pass a tapped item.
            android.view.MenuItem archive = new org.robolectric.fakes.RoboMenuItem(R.id.archive_multi);
            new MessageActionModeCallback(fragment).onActionItemClicked(fragment.actionMode, archive);
            await(activity, "Archive (1)");
            assertEquals("archive 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void markAllReadFromTheMenuEmptiesUnreadOnTheServer() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            await(activity, "Unread (1)");
            org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.messages_markallread);
            // Waiting for the new Inbox label shows the list has reloaded after the server marked
            // everything read.
            await(activity, "Inbox (2)");
            assertEquals("inbox 0 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void swipeRightInTheArchiveUnarchivesOnTheServer() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            swipe(activity, await(activity, "Christmas party"), ItemTouchHelper.RIGHT);
            // Opening the Archive folder brings the archived message into view, and a right swipe
            // there moves it back to the inbox.
            await(activity, "Archive (1)").performClick();
            swipe(activity, await(activity, "Christmas party"), ItemTouchHelper.RIGHT);
            await(activity, "Archive (0)");
            assertEquals("inbox 1 Christmas party", MessagesOnServer.mailbox(s).get(1002));
        }
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheListLoads() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // Sessions expire before the screen opens, so its first load must renew the session
            // before the list can fill.
            s.server.expireSessions();
            WilmaClient activity = open(s);
            await(activity, "Christmas party");
            assertEquals(List.of("Unread (1)", "Christmas party", "Inbox (1)", "Sent (2)", "Archive (0)", "Drafts (0)"), rows(activity));
        }
    }

    @Test
    public void twoSelectedMessagesAreDeletedTogetherAndOneUndoRestoresBoth() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient activity = open(s);
            // A long press starts the selection; later taps on message rows add to it, and tapping
            // Inbox opens that folder so its message can be picked.
            await(activity, "Christmas party").performLongClick();
            await(activity, "Inbox (1)").performClick();
            await(activity, "Absence on Tuesday").performClick();
            MessagesFragment fragment = fragment(activity);
            assertEquals(2, fragment.messageAdapter.getSelectedMessages().size());

            // One delete_multi action removes both messages, and the single Undo that follows must
            // restore both, each with its earlier state.
            new MessageActionModeCallback(fragment).onActionItemClicked(fragment.actionMode, new org.robolectric.fakes.RoboMenuItem(R.id.delete_multi));
            await(activity, "Inbox (0)");
            assertEquals("trash 0 Absence on Tuesday", MessagesOnServer.mailbox(s).get(1003));
            tapSnackbarAction(activity);
            await(activity, "Inbox (1)");
            assertEquals(List.of("inbox 1 Christmas party", "inbox 0 Absence on Tuesday"), List.of(MessagesOnServer.mailbox(s).get(1002), MessagesOnServer.mailbox(s).get(1003)));
        }
    }

    @Test
    public void withTheServerDownTheSavedListShows() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient first = open(s);
            await(first, "Christmas party");
            // This waits until all 4 messages are saved locally for this account and profile, so
            // the second screen, opened with the server stopped, can show the saved list.
            SignedIn.await(() -> new app.storage.MessageRepository(first).getMessageCount(s.account, s.repo.getMergedCurrentProfile()) == 4 ? true : null);
            s.server.stop();
            WilmaClient again = open(s);
            await(again, "Christmas party");
            assertEquals(List.of("Unread (1)", "Christmas party", "Inbox (1)", "Sent (2)", "Archive (0)", "Drafts (0)"), rows(again));
        }
    }
}
