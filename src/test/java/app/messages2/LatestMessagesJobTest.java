/*
 * Opens the home page's second tab, where a fragment shows unread messages above the inbox. The
 * test then reads the unread message through the viewer and checks that the message moves from the
 * unread list into the inbox list. The server fixture is put online first. The viewer is built
 * from the recorded intent, and its result is passed back to the main screen by hand, because the
 * lists update only after that result arrives.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 25, its home page part: the latest messages tab; a message read there moves from unread to the inbox list. */
@RunWith(AppRunner.class)
public class LatestMessagesJobTest {

    /** The list's rows laid out in full, as their subjects. */
    static String subjects(RecyclerView list) {
        // Measuring and laying out at a fixed 480 by 2000 pixels makes the list create rows for
        // its items, so the loop can read them; each subject is followed by ";", and an empty list
        // gives "".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) out.append(((TextView) list.getChildAt(i).findViewById(R.id.messageSubject)).getText()).append(';');
        return out.toString();
    }

    @Test
    public void latestTabOpensTheUnreadMessageAndMovesItToTheInboxList() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            ((TabLayout) SignedIn.await(() -> main.findViewById(R.id.tabLayout))).getTabAt(1).view.performClick();
            MessagesFragment2 tab = SignedIn.await(() -> {
                Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.wilmaFragmentFrame);
                // The fragment is searched for among the child fragments of the home fragment, and
                // it counts only once its view exists.
                for (Fragment f : home.getChildFragmentManager().getFragments()) if (f instanceof MessagesFragment2 m && m.getView() != null) return m;
                return null;
            });
            RecyclerView unread = tab.getView().findViewById(R.id.messagesRecyclerView), inbox = tab.getView().findViewById(R.id.inboxRecyclerView);
            // The unread list is polled until it holds exactly the one unread message, after which
            // the inbox is read once.
            SignedIn.await(() -> subjects(unread).equals("Christmas party;") ? true : null);
            assertEquals("Absence on Tuesday;", subjects(inbox));

            unread.getChildAt(0).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            ActivityController<MessageViewer> viewer = Robolectric.buildActivity(MessageViewer.class, opened).setup();
            // The wait ends when the server's entry for 1002 reads "inbox 0 Christmas party",
            // showing that opening the message changed its state on the server.
            SignedIn.await(() -> "inbox 0 Christmas party".equals(MessagesOnServer.mailbox(s).get(1002)) ? true : null);
            viewer.get().finish();
            // Robolectric does not deliver the finished viewer's result by itself, so
            // receiveResult passes the result code and intent to the main screen.
            shadowOf(main).receiveResult(opened, shadowOf(viewer.get()).getResultCode(), shadowOf(viewer.get()).getResultIntent());
            assertEquals("", subjects(unread));
            // The message that was read now appears in the inbox list ahead of the older message.
            assertEquals("Christmas party;Absence on Tuesday;", subjects(inbox));
        }
    }
}
