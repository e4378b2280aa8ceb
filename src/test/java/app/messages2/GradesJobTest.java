/*
 * Signs in as a student, opens Grades from the main screen's drawer, and checks that each course
 * shows with its latest grade. It also checks that when the server is down the error panel
 * replaces the content. Both tests build the main activity first and then fire the drawer's menu
 * action; the list or the panel fills in later, so the tests wait for it.
 */
package app.messages2;

import static org.junit.Assert.*;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 46: grades by course (drawer "Grades"). */
@RunWith(AppRunner.class)
public class GradesJobTest {

    @Test
    public void eachCourseWithItsLatestGrade() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_grades, 0);
            // The wait ends only when exactly two rows are laid out, one per course in the
            // fixture.
            RecyclerView list = SignedIn.await(() -> {
                RecyclerView r = main.findViewById(R.id.wilmaObservationsView);
                return r != null && r.getChildCount() == 2 ? r : null;
            });
            // The rows are collected into a set, so the assertion does not depend on the order of
            // the courses.
            Set<String> rows = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                // Each entry joins the course text and the grade with a space; for example
                // "Mathematics, grade 6" and "9" give "Mathematics, grade 6 9".
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.roomName)).getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.grade)).getText());
            }
            assertEquals(Set.of("Mathematics, grade 6 9", "Finnish, grade 6 8"), rows);
        }
    }

    @Test
    public void serverDownShowsTheErrorPanelInsteadOfTheList() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // Stopping the server after setup means only the Grades request fails.
            s.server.stop();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_grades, 0);
            TextView why = SignedIn.await(() -> {
                android.view.View error = main.findViewById(R.id.errorLayout);
                return error != null && error.getVisibility() == android.view.View.VISIBLE ? (TextView) error.findViewById(R.id.excactlyHappened) : null;
            });
            assertFalse(why.getText().toString().isEmpty());
            // The content view must be GONE at the same time that the error panel is visible.
            assertEquals(android.view.View.GONE, main.findViewById(R.id.content).getVisibility());
        }
    }
}
