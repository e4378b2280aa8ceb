/*
 * Checks the exams screen in both display styles and with the school unreachable.
 * tabsShowComingPastAndGradedExams opens the exams task and waits for the initial past tab. It
 * then selects the other tabs and compares the screen's flattened text with the expected exams,
 * building coming dates with MainScreen.day. The minimalistic test stores a style key for the
 * current account before navigating and checks one list of three exams. The last test stops the
 * server before opening. BackgroundSyncJobTest.newSyncProcess runs after every test, one of which
 * syncs the timetable first.
 */
package app.messages2;

import static org.junit.Assert.assertTrue;

import android.view.View;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 33: the exams screen from the main screen's "exams" task, in categorized tabs. */
@RunWith(AppRunner.class)
public class ExamsJobTest {

    @org.junit.After
    public void newProcess() throws Exception {
        // Runs after every test in this class, whether or not that test synced the timetable.
        com.lorvavo.alrara.api.auth.BackgroundSyncJobTest.newSyncProcess();
    }

    @Test
    public void studentSeesComingExamsAndGradedOnesInTheirTabs() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            tabsShowComingPastAndGradedExams();
        }
    }

    @Test
    public void withTheTimetableSyncedTheTabsAreTheSame() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            com.lorvavo.alrara.ui.wilma.widgets.schedule.ScheduleWidgetJobTest.synced(s);
            tabsShowComingPastAndGradedExams();
        }
    }

    /** Right after sign-in the exams screen opens on "Past exams"; the user looks at each tab. */
    private static void tabsShowComingPastAndGradedExams() {
        WilmaClient main = MainScreen.open("exams");
        View root = MainScreen.fragment(main).getView();
        com.google.android.material.tabs.TabLayout tabs = root.findViewById(R.id.tabLayout);
        // The screen opens on the past tab, which shows its empty message and not the upcoming
        // exam.
        View past = MainScreen.await(() -> MainScreen.text(root).contains("No past exams") ? root : null);
        // The failure message is the whole flattened text, so a mismatch shows what the screen
        // held.
        assertTrue(MainScreen.text(past), !MainScreen.text(past).contains("Equations"));
        // Tab 0 lists upcoming exams by date. Each entry reads course, topic, details, a date from
        // MainScreen.day(n) and the teacher.
        tabs.getTabAt(0).select();
        String upcoming = MainScreen.await(() -> MainScreen.text(root).contains("Equations") ? MainScreen.text(root) : null);
        assertTrue(upcoming, upcoming.startsWith("Upcoming exams\nPast exams\nWith a grade\nFinnish 7A\nEssay\nTopic given in class.\n" + MainScreen.day(2)
                + "\nKorhonen Mikko\nMathematics 7A\nEquations\nChapter 5, bring a calculator.\n" + MainScreen.day(4)));
        tabs.getTabAt(2).select();
        // The wait ends once the upcoming exam's text is gone, which shows the graded tab has
        // replaced the list. The grade follows the teacher's name.
        String graded = MainScreen.await(() -> !MainScreen.text(root).contains("Equations") ? MainScreen.text(root) : null);
        assertTrue(graded, graded.contains("Mathematics 7A\nFractions\nChapters 3-4.\n20.11.2026\nVirtanen Anna\n9"));
        MainScreen.check();
    }

    @Test
    public void theMinimalisticStyleListsAllExamsInOneList() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = MainScreen.open("messages");
            // The key is stored while the screen shows messages, so the exams fragment is created
            // after it is set.
            s.repo.setCurrentKeyValue(com.lorvavo.alrara.api.auth.AuthenticatorService.custExamsStyleKey, "minimalistic");
            com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.nav_view);
            main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_exams));
            // onNavigationItemSelected commits the fragment change asynchronously. Idling the main
            // looper makes fragment(main) return the exams fragment.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue(String.valueOf(MainScreen.fragment(main)), MainScreen.fragment(main) instanceof ExamsFragment);
            View root = MainScreen.fragment(main).getView();
            androidx.recyclerview.widget.RecyclerView list = root.findViewById(R.id.wilmaObservationsView);
            // Waits for all three exams in the adapter and at least one bound row.
            MainScreen.await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() > 0 ? list : null);
            // Coming exams first (by date), then the past one; the screen shows the first two.
            assertTrue(MainScreen.text(list), MainScreen.text(list).startsWith("Finnish 7A\nEssay\nTopic given in class.\n" + MainScreen.day(2) + "\nKorhonen Mikko\nMathematics 7A\nEquations"));
            MainScreen.check();
        }
    }

    @Test
    public void withTheSchoolUnreachableTheErrorPanelOffersARetry() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // Stopping the server before the screen opens makes the first load fail. The error
            // layout shows with a retry, and the content stays hidden.
            s.server.stop();
            WilmaClient main = MainScreen.open("exams");
            View root = MainScreen.fragment(main).getView();
            View error = MainScreen.await(() -> root.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE ? root.findViewById(R.id.errorLayout) : null);
            assertTrue(MainScreen.text(error), MainScreen.text(error).startsWith("Check your internet connection.\nTry again"));
            assertTrue(root.findViewById(R.id.content).getVisibility() != View.VISIBLE);
            MainScreen.check();
        }
    }
}
