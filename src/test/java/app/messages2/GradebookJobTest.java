/*
 * Drives the main screen as a signed-in teacher through the drawer's Students entry to check two
 * things: that the school's classes list, and that one class's students show today's absences. The
 * first test posts a guardian's absence report straight to the test server with reportAbsence, and
 * only then opens the class. The class viewer is started from the intent the main screen recorded.
 * The second test stops the server before navigating and expects the error panel in place of the
 * content. reportAbsence and post run plain HTTP form posts, and post returns both the body and
 * the cookie the login needs.
 */
package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.SchoolClassStudentsViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 43 (teacher): the school's classes (drawer "Students") and one class's students with today's absences. */
@RunWith(AppRunner.class)
public class GradebookJobTest {

    @Test
    public void aClassAndItsStudents() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // setup() takes the activity through create, start and resume, so the drawer and its
            // views exist before the menu action runs.
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_students, 0);
            // The lambda returns null until the list holds exactly one child, the school row, so
            // the click below never lands on a list that is still loading.
            RecyclerView list = SignedIn.await(() -> {
                RecyclerView r = main.findViewById(R.id.wilmaObservationsView);
                return r != null && r.getChildCount() == 1 ? r : null;
            });
            list.getChildAt(0).performClick(); // the school row opens to its classes: school, 5B, 7A
            // After the tap the list grows from the one school row to three rows, so the wait
            // checks for a count of 3.
            SignedIn.await(() -> list.getChildCount() == 3 ? list : null);
            // The header row and the class rows use different layouts, which is why row 0 is read
            // through roomName and row 2 through className.
            assertEquals("Example Comprehensive School", ((TextView) list.getChildAt(0).findViewById(R.id.roomName)).getText().toString());
            assertEquals("7A", ((TextView) list.getChildAt(2).findViewById(R.id.className)).getText().toString());

            // The report has to reach the server before the class viewer is built, because the
            // viewer loads its students and their marks during setup.
            reportAbsence(s.base, "parent", "Parent-2026"); // Eero's guardian: ill today
            // The click goes to the row's rootCard and not to the row view itself.
            list.getChildAt(2).findViewById(R.id.rootCard).performClick();
            // Robolectric records started activities rather than launching them, so the viewer is
            // built by hand from the recorded intent.
            Intent opened = shadowOf(main).getNextStartedActivity();
            SchoolClassStudentsViewer viewer = Robolectric.buildActivity(SchoolClassStudentsViewer.class, opened).setup().get();
            RecyclerView students = SignedIn.await(() -> {
                RecyclerView r = viewer.findViewById(R.id.scheduleView);
                return r.getChildCount() == 1 ? r : null;
            });
            // trim() drops any padding whitespace the row puts around the name.
            assertEquals("Nieminen Eero", ((TextView) students.getChildAt(0).findViewById(R.id.studentName)).getText().toString().trim());
            // his lessons today, and the reported absence as a mark on each of them (no lessons today: absent)
            MainScreen.await(() -> MainScreen.text(students.getChildAt(0)).matches("(?s).*\\n(0 lessons today\\nAbsent|[1-9] lessons today\\nMarks: Illness(, Illness)*)\\n") ? true : null);
        }
    }

    @Test
    public void serverDownShowsTheErrorPanelInsteadOfTheList() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // The server is stopped only after the main screen is set up, so startup itself still
            // succeeds and the failure hits the Students load alone.
            s.server.stop();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_students, 0);
            TextView why = SignedIn.await(() -> {
                android.view.View error = main.findViewById(R.id.errorLayout);
                // The wait succeeds only once errorLayout is visible, and it hands back the text
                // view that holds the error's description.
                return error != null && error.getVisibility() == android.view.View.VISIBLE ? (TextView) error.findViewById(R.id.excactlyHappened) : null;
            });
            assertFalse(why.getText().toString().isEmpty());
            // The list container must be hidden while the error panel shows.
            assertEquals(android.view.View.GONE, main.findViewById(R.id.content).getVisibility());
        }
    }

    /** A guardian (signed in on its own) reports today's illness of its first child through the school's forms. */
    static void reportAbsence(String base, String login, String password) throws Exception {
        // The first post sends only the login name; the session token is read from the loginResult
        // field of the JSON reply.
        String session = com.google.gson.JsonParser.parseString(post(base + "/login/session", null, "Login=" + login)[0]).getAsJsonObject().get("loginResult").getAsString();
        // The second post sends the name, the password and that session; split(";")[0] keeps only
        // the name=value part of Set-Cookie, so "name=value; path=/" becomes "name=value".
        String cookie = post(base + "/login", null, "Login=" + login + "&Password=" + password + "&SESSIONID=" + session)[1].split(";")[0];
        // BASIC_ISO_DATE formats today as eight digits, year then month then day, with no
        // separators.
        post(base + "/absences/report", cookie, "ReasonId=1&ReportDate=" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE));
    }

    /** The body and the cookie set of a form post. */
    static String[] post(String url, String cookie, String form) throws Exception {
        // Each call opens a new connection, so no cookie carries over between calls except the one
        // passed in.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the form as a request body with the POST
        // method.
        c.setDoOutput(true);
        // A null cookie sends no Cookie header; the first two login posts rely on this.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so a refused login or report makes the calling
        // test fail at once.
        try (java.io.InputStream in = c.getInputStream()) {
            // Element 0 is the body decoded as UTF-8, and element 1 is the Set-Cookie header,
            // which is null when the reply sets no cookie.
            return new String[]{new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), c.getHeaderField("Set-Cookie")};
        }
    }
}
