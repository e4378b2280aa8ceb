/*
 * Drives the homework page of the main screen. share adds an entry for a course group through the
 * repository's API client. openHomework builds the main activity and opens the page from the
 * navigation drawer, and rows waits for the list to fill. The tests check that a shared entry is
 * listed, that marking it done moves it to the done list screen, and that deleting an own entry
 * after confirming empties the page even after it is opened again. The last test checks how a
 * teacher's entry of the day lists the pupil's own entry. share runs before openHomework, so the
 * page's first load already sees the entry.
 */
package app.homework2;

import static org.junit.Assert.*;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 47: the homework page (drawer "Homework"): homework by course, mark done, the done list. */
@RunWith(AppRunner.class)
public class HomeworksJobTest {

    public static WilmaClient openHomework(SignedIn s) {
        // The backend is switched on before the activity is built, so its first load goes to the
        // test server.
        s.useBackend();
        WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_homeworks, 0);
        return main;
    }

    /** The page's rows, once there are some. */
    private static RecyclerView rows(WilmaClient main) {
        return SignedIn.await(() -> {
            RecyclerView r = main.findViewById(R.id.wilmaObservationsView);
            // The list counts as ready only once it exists and has at least one child view; an
            // empty page never ends this wait.
            return r != null && r.getChildCount() > 0 ? r : null;
        });
    }

    /** Shares an entry for a group through the app's own client (and the backend), as the add screen does. */
    public static void share(SignedIn s, int groupId, String text) {
        s.useBackend();
        // The merged current profile supplies the server address, cookies and form role that the
        // call needs.
        app.model2.ChildProfile me = s.repo.getMergedCurrentProfile();
        Object[] got = new Object[1];
        s.repo.getApiClient().addHomework(new app.wilma.WilmaClient2.HomeworkCallback() {
            // An error fails at once by throwing from the callback; only onHomeworkAdded fills
            // got, which ends the wait below.
            public void onError(java.util.HashMap<String, String> errors, int code) { throw new AssertionError(errors); }
            public void onDashboardLoaded(app.schedule2.DashboardData data, int code) { }
            public void onHomeworkAdded(app.homework3.Homework homework, int code) { got[0] = homework; }
            public void onHomeworkEdited(app.homework3.Homework homework, int code) { }
            public void onHomeworkDeleted(int code) { }
            public void onAttachmentsLoaded(java.util.List<app.model2.FileInfo> files, int code) { }
        }, me.getWilmaServerUrl(), me.getCookies(), me.toFormRole(), new app.model2.Course(groupId), text, false, new java.util.ArrayList<>());
        // Waits until the server has confirmed the added homework, so it is there when the page
        // loads.
        SignedIn.await(() -> got[0]);
    }

    @Test
    public void sharedHomeworkIsListedByCourse() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            share(s, 12, "Read chapter 8 of the novel.");
            WilmaClient main = openHomework(s);
            RecyclerView list = rows(main);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            list.findViewsWithText(found, "Read chapter 8 of the novel.", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());

            // marked done, it leaves the page for the done list
            list.getChildAt(0).findViewById(R.id.checkDone).performClick();
            // Marking the only row done must leave the adapter empty.
            SignedIn.await(() -> list.getAdapter().getItemCount() == 0 ? true : null);
            org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.done_homework);
            android.content.Intent done = SignedIn.await(() -> {
                // Each poll takes one started Intent, so other starts are dropped until the done
                // list's Intent comes.
                android.content.Intent next = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity(); // (the first start's welcome comes first)
                return next != null && next.getComponent().getClassName().endsWith("DoneHomeworksView") ? next : null;
            });
            com.lorvavo.alrara.ui.wilma.activities.viewers.DoneHomeworksView doneList = Robolectric.buildActivity(com.lorvavo.alrara.ui.wilma.activities.viewers.DoneHomeworksView.class, done).setup().get();
            RecyclerView doneRows = SignedIn.await(() -> {
                RecyclerView r = doneList.findViewById(R.id.homeworksView);
                return r != null && r.getChildCount() > 0 ? r : null;
            });
            found.clear();
            doneRows.findViewsWithText(found, "Read chapter 8 of the novel.", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, found.size());
        }
    }

    @Test
    public void ownEntryDeletedAfterConfirmingLeavesThePage() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            share(s, 11, "Bring a protractor.");
            WilmaClient main = openHomework(s);
            RecyclerView list = rows(main);
            list.getChildAt(0).findViewById(R.id.delete).performClick();
            // The confirmation is the latest dialog right after the tap, and its buttonDone
            // confirms the delete.
            android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.buttonDone).performClick();
            // Requires both an empty adapter and the visible noLessonsLayout, so the page has to
            // show its empty state.
            SignedIn.await(() -> list.getAdapter().getItemCount() == 0 && main.findViewById(R.id.noLessonsLayout).getVisibility() == View.VISIBLE ? true : null);
            // gone on the backend too: the page opened again stays empty
            WilmaClient again = openHomework(s);
            // The new activity loads again from the backend; its empty view may not exist yet,
            // hence the null check before its visibility is read.
            SignedIn.await(() -> again.findViewById(R.id.noLessonsLayout) != null && again.findViewById(R.id.noLessonsLayout).getVisibility() == View.VISIBLE ? true : null);
            assertEquals(0, ((RecyclerView) again.findViewById(R.id.wilmaObservationsView)).getAdapter().getItemCount());
        }
    }

    @Test
    public void aCourseWithTheTeachersAndAnOwnEntryOfTheDayNamesItsTeacher() throws Exception {
        try (SignedIn s = SignedIn.as("pupil", "Pupil-2026")) {
            testing.MessagesOnServer.online(s);
            share(s, 22, "Bring the sheet music."); // Music 5B, whose teacher gave homework today
            WilmaClient main = openHomework(s);
            RecyclerView list = rows(main);
            // Today's date is formatted as dd.MM.yy at run time, so the expected first row matches
            // on whatever day the test runs.
            assertEquals("Music\n" + new java.text.SimpleDateFormat("dd.MM.yy").format(new java.util.Date()) + "\nKorhonen Mikko\nPractise the recorder piece.\n",
                    testing.MainScreen.text(list.getChildAt(0)));
            list.getChildAt(0).performClick(); // the own entry of the day under the teacher's
            // Tapping the first row must add a second child row whose text ends with the pupil's
            // name and the text shared above.
            assertTrue(testing.MainScreen.await(() -> list.getChildCount() == 2 ? testing.MainScreen.text(list.getChildAt(1)) : null).endsWith("Laine Aino\nBring the sheet music.\n"));
        }
    }
}
