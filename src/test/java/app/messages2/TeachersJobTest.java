/*
 * As a student, opens the teachers page from the drawer and waits for both teachers to be listed.
 * It filters them with the toolbar search and opens the remaining teacher's week from the captured
 * intent, expecting three lesson days, each showing a group size other than zero. The second test
 * expires the server's sessions after the main screen is up and still expects the list to load, so
 * the request behind it must renew the session by itself.
 */
package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.TeacherSchedule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 44: the teachers list (drawer "Teachers") with its search, and one teacher's week. */
@RunWith(AppRunner.class)
public class TeachersJobTest {

    @Test
    public void searchATeacherAndOpenTheWeek() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_teachers, 0);
            RecyclerView teachers = SignedIn.await(() -> {
                RecyclerView list = main.findViewById(R.id.wilmaObservationsView);
                // Two rows is the full list; waiting for them keeps the search from running
                // against an empty adapter.
                return list != null && list.getChildCount() == 2 ? list : null;
            });
            SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.teachers_search).getActionView();
            // The lowercase partial query must still find the teacher, so the filter has to ignore
            // case and match part of a name.
            search.setQuery("korh", false);
            // Waits until the filtered list has laid out a single row.
            SignedIn.await(() -> teachers.getChildCount() == 1 ? true : null);
            assertEquals("Korhonen Mikko", ((TextView) teachers.getChildAt(0).findViewById(R.id.teacherName)).getText().toString());

            teachers.getChildAt(0).findViewById(R.id.rootCard).performClick();
            // Under Robolectric the click only records the intent; building TeacherSchedule from
            // it hands over the extras the row set.
            Intent opened = shadowOf(main).getNextStartedActivity();
            TeacherSchedule week = Robolectric.buildActivity(TeacherSchedule.class, opened).setup().get();
            RecyclerView days = SignedIn.await(() -> {
                RecyclerView list = week.findViewById(R.id.scheduleView);
                return list.getAdapter().getItemCount() > 0 ? list : null;
            });
            assertEquals(3, days.getAdapter().getItemCount()); // Finnish 7A Mon and Thu, Music 5B Wed
            // each lesson card with its group's student count
            testing.MainScreen.await(() -> testing.MainScreen.text(days).contains("1 students") && !testing.MainScreen.text(days).contains("0 students") ? true : null);
        }
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheListLoads() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // Sessions expire only after the main screen has loaded, so the teachers request is
            // the one that meets the expired session.
            s.server.expireSessions();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_teachers, 0);
            SignedIn.await(() -> {
                RecyclerView list = main.findViewById(R.id.wilmaObservationsView);
                return list != null && list.getChildCount() == 2 ? list : null;
            });
        }
    }
}
