/*
 * Tests joining events offered in a message. The @Before installs a key store, signs the student
 * in, puts messages on the server, and finds the invitation by subject. It then opens
 * MessageViewer with the invitation as the "message" extra and waits until the event card shows.
 * openEvent taps the card's button and picks a time row, returning the join dialog. stateOf reads
 * an event's state back from the server through a proxied DataListener. The tests rely on row 0
 * being event 72 and row 1 being event 73.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.messages.MessageViewer;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model2.CalendarEvent;
import app.model2.ChildProfile;
import app.model2.Message3;
import app.wilma.WilmaClient2;
import stubs.server.AndroidKeyStoreStandIn;
import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 28: a student joins one of the events a message invites to, from the message's screen. */
@RunWith(AppRunner.class)
public class EventJoinTest {

    private SignedIn s;
    private MessageViewer viewer;

    @Before
    public void openTheInvitation() throws Exception {
        // As on a phone, the viewer makes and publishes the student's keys before it shows the thread; with no key
        // store or backend its error sheet would open over the dialogs below (once the clock passes 400 ms).
        AndroidKeyStoreStandIn.install();
        s = SignedIn.as("student", "Student-2026");
        MessagesOnServer.online(s);
        // invitation() returns null until the fetched messages include the subject, so await polls
        // it.
        Message3 invitation = SignedIn.await(() -> invitation());
        viewer = Robolectric.buildActivity(MessageViewer.class, new Intent(RuntimeEnvironment.getApplication(), MessageViewer.class).putExtra("message", invitation)).setup().get();
        SignedIn.await(() -> viewer.findViewById(R.id.msgviewerEventCard).getVisibility() == View.VISIBLE ? true : null);
    }

    @After
    public void stop() { s.close(); }

    @Test
    public void pickedTimeIsJoinedAndTheMessageThenShowsItTaken() {
        Dialog join = openEvent(0);
        join.findViewById(R.id.buttonDone).performClick();

        // Event 72's state changes only once the server has accepted the join. Event 73 staying
        // available shows that joining one time leaves the other untouched.
        SignedIn.await(() -> "selected-cancellable".equals(stateOf(72)) ? true : null); // the thread reloads after the dialog closes
        assertFalse(join.isShowing());
        assertEquals("available", stateOf(73));
    }

    @Test
    public void turnoutOverTheEventsLimitIsRefusedBeforeSending() {
        Dialog join = openEvent(1);
        ((CheckBox) join.findViewById(R.id.turnoutSelector)).setChecked(true);
        EditText turnout = join.findViewById(R.id.turnOut);
        assertEquals(View.VISIBLE, join.findViewById(R.id.turnoutLayout).getVisibility());
        turnout.setText("4"); // MaxPeople is 3
        join.findViewById(R.id.buttonDone).performClick();

        // The refusal is local: the field carries the error, the dialog stays open, and the server
        // still reports event 73 as available, so nothing was sent.
        assertEquals(viewer.getString(R.string.surpassed_allowed_amount), String.valueOf(turnout.getError()));
        assertTrue(join.isShowing());
        assertEquals("available", stateOf(73));
    }

    @Test
    public void declineOfAnEventTheStudentHasNotJoinedIsSentAndTheDialogCloses() {
        Dialog join = openEvent(0);
        // Declining an event that was never joined still closes the dialog and leaves its state
        // available on the server.
        join.findViewById(R.id.notParticipating).performClick();

        SignedIn.await(() -> join.isShowing() ? null : true);
        assertEquals("available", stateOf(72));
    }

    /** Taps the event card's button, then the row of the time picker. */
    private Dialog openEvent(int row) {
        viewer.findViewById(R.id.msgviewerEventButton).performClick();
        // Polls the latest dialog until its time list has more children than the requested row, so
        // getChildAt(row) returns a view.
        RecyclerView times = SignedIn.await(() -> {
            RecyclerView list = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.timelist);
            return list != null && list.getChildCount() > row ? list : null;
        });
        times.getChildAt(row).performClick();
        // After the row click, a later dialog is shown. It is recognized as the join dialog by its
        // notParticipating button.
        return SignedIn.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.notParticipating) != null ? ShadowDialog.getLatestDialog() : null);
    }

    private Message3 invitation() {
        ChildProfile p = s.repo.getMergedCurrentProfile();
        // Fetches the list synchronously and returns the first message whose subject starts with
        // "Museum visit", or null if none has arrived.
        for (Message3 m : s.repo.getApiClient().fetchMessages(s.base, p.getCookies(), p.toFormRole())) {
            if (m.getSubject().startsWith("Museum visit")) return m;
        }
        return null;
    }

    /** The event's state as the stand-in now sends it with the message. */
    private String stateOf(int eventId) {
        Message3[] loaded = new Message3[1];
        ChildProfile p = s.repo.getMergedCurrentProfile();
        // A dynamic Proxy implements DataListener without writing every callback. onMessageLoaded
        // stores its first argument, and every other method returns null.
        WilmaClient2.DataListener listener = (WilmaClient2.DataListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WilmaClient2.DataListener.class},
                (proxy, method, args) -> method.getName().equals("onMessageLoaded") ? loaded[0] = (Message3) args[0] : null);
        s.repo.getApiClient().fetchMessage(listener, s.base, p.getCookies(), SignedIn.await(this::invitation));
        // Awaits the loaded message, then scans its events by id. It returns null when the id is
        // not among them.
        for (CalendarEvent e : SignedIn.await(() -> loaded[0]).getMessageEvent().getEvents()) {
            if (e.getEventId() == eventId) return e.getState();
        }
        return null;
    }
}
