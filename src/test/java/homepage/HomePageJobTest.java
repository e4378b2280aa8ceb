/*
 * Tests the main screen's home page under Robolectric. The open helper stores a home tab list as
 * JSON in the user's settings, starts the main screen and waits for its HomeFragment. shownTab
 * finds the ViewPager2's current page fragment, and tabText polls that page's texts until a wanted
 * one appears. Each test signs in inside a try-with-resources SignedIn. Several tests end with
 * MainScreen.check, so an error thrown on another thread also fails the test.
 */
package homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Jobs 15-21: the main screen opens on the home page, with the tabs in the order the user set. */
@RunWith(AppRunner.class)
public class HomePageJobTest {

    /** The main screen with the home tabs of the given types (TabType), in that order. */
    public static HomeFragment open(SignedIn s, int... types) {
        MessagesOnServer.online(s);
        StringBuilder tabs = new StringBuilder("[");
        // Builds one enabled entry per type, adding a comma only once something follows the
        // opening bracket; for types 6, 3 the builder holds
        // [{"tabType":6,"enabled":true},{"tabType":3,"enabled":true}.
        for (int t : types) tabs.append(tabs.length() > 1 ? "," : "").append("{\"tabType\":").append(t).append(",\"enabled\":true}");
        // Every list is closed by a disabled type 1 entry. It is written before MainScreen.open so
        // the screen reads it on start; the three-type test expects three pages, so the disabled
        // entry adds none.
        s.repo.putUserData("cust_homepage_tabs", tabs + ",{\"tabType\":1,\"enabled\":false}]", s.account);
        WilmaClient activity = MainScreen.open(null);
        // The cast assumes a screen opened with no task shows the home page; the wait keeps
        // polling until the fragment exists and has its view.
        return (HomeFragment) MainScreen.await(() -> MainScreen.fragment(activity) != null && MainScreen.fragment(activity).getView() != null ? MainScreen.fragment(activity) : null);
    }

    /** The shown tab's texts once they hold the expected one. */
    private static String tabText(HomeFragment home, String expected) {
        return MainScreen.await(() -> {
            String text = MainScreen.text(shownTab(home).getView());
            // Null keeps await polling, both while the wanted text is missing and while a page
            // still shows its loading text.
            return text.contains(expected) && !text.contains("Loading the message") ? text : null;
        });
    }

    /** The shown tab's page, once it has its view. */
    public static Fragment shownTab(HomeFragment home) {
        ViewPager2 pager = home.getView().findViewById(R.id.viewPager);
        return MainScreen.await(() -> {
            // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, so
            // the current item's id finds the fragment in the home page's child fragment manager.
            Fragment tab = home.getChildFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
            // After a page change the fragment may not exist yet or may lack its view, so null
            // makes await try again.
            return tab == null || tab.getView() == null ? null : tab;
        });
    }

    @Test
    public void homePageGreetsAndShowsTheTabsInTheOrderSet() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            HomeFragment home = open(s, 6, 3, 0);
            // The greeting carries the signed-in student's name, read from the whole home view
            // rather than from a tab.
            assertTrue(MainScreen.text(home.getView()).contains("Welcome, Nieminen Eero!"));
            ViewPager2 pager = home.getView().findViewById(R.id.viewPager);
            // Three pages for types 6, 3 and 0; the disabled type 1 entry adds none.
            assertEquals(3, pager.getAdapter().getItemCount());
            tabText(home, "Lost and found"); // news first
            // Without smooth scrolling the pager switches at once, so the second page, type 3, is
            // shown for tabText.
            pager.setCurrentItem(1, false);
            tabText(home, "Essay"); // then exams
            MainScreen.check();
        }
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            // This first screen is only used to read the drawer menu; each entry is then tried on
            // a fresh screen below.
            android.view.Menu menu = MainScreen.open(null).<NavigationView>findViewById(R.id.nav_view).getMenu();
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                if (!menu.getItem(i).isVisible()) continue;
                // each entry on a main screen of its own: a screen left while loading gets its replies late
                WilmaClient activity = MainScreen.open(null);
                // Empties the started-activity queue so getNextStartedActivity afterwards sees
                // only what the menu item started.
                org.robolectric.Shadows.shadowOf(activity).clearNextStartedActivities(); // the welcome sheet
                activity.onNavigationItemSelected(menu.getItem(i));
                android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
                // Three outcomes: an activity started by the item gives its short class name, with
                // the leading dot seen in the Settings entry; a finishing screen gives "finished";
                // otherwise the wait returns once the frame's fragment has a view with nothing
                // loading, giving its simple class name.
                Object screen = started != null ? started.getComponent().getShortClassName() : activity.isFinishing() ? "finished"
                        : MainScreen.await(() -> MainScreen.fragment(activity) != null && MainScreen.fragment(activity).getView() != null
                                && !loading(MainScreen.fragment(activity).getView()) ? MainScreen.fragment(activity).getClass().getSimpleName() : null);
                shown.append(menu.getItem(i).getTitle()).append(": ").append(screen).append("\n");
                MainScreen.check();
            }
            // Only visible entries are listed, in menu order, so the expected string follows the
            // teacher's drawer.
            assertEquals("Home: HomeFragment\nMessages: MessagesFragment\nTimetable: ScheduleFragment\nHomework: HomeworksFragment\n"
                    + "Exams: ExamsFragment2\nNews: NewsFragment\nGroups: GroupsFragment\nCourse tray: CourseTrayFragment\n"
                    + "Students: GradebookFragment\nTeachers: TeachersFragment\nRooms: RoomsFragment\nStatistics: StatisticsFragment\n"
                    + "Settings: .ui.wilma.activities.screens.PreferencesActivity\n", shown.toString());
        }
    }

    /** A progress bar or a refreshing swipe layout is showing under v. */
    private static boolean loading(View v) {
        // A hidden view hides its whole subtree, so none of its children count as loading.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof android.widget.ProgressBar) return true;
        // A swipe layout counts only while its refresh indicator is running, not merely because it
        // is shown.
        if (v instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout && ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) v).isRefreshing()) return true;
        if (v instanceof android.view.ViewGroup) {
            // Depth first; the first loading descendant ends the search.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (loading(((android.view.ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = stubs.server.FirebaseMessagingStandIn.class)
    public void homePageRegistersTheDeviceForPush() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // The token is read through the messaging shadow set in the Config annotation before
            // the home page opens, so the registration can be compared with it.
            String token = push.PushRegistrar.getMessaging(org.robolectric.RuntimeEnvironment.getApplication(),
                    com.lorvavo.alrara.wilma.services.WilmaFirebaseMessagingService.messagesSenderId).getToken().getResult();
            open(s, 6); // the client sends push/sync to the push backend (wnsUrlKey)
            // the school service lists the device's push keys of the user
            java.util.function.Supplier<Object> listed = () -> {
                Object[] keys = new Object[1];
                // The callback fills a one-slot array, letting the lambda hand back either the key
                // list or the error map.
                s.repo.getApiClient().fetchNotificationKeys(new app.wilma.WilmaClient2.KeyDeleteCallback() {
                    @Override public void onSuccess(String r, int c) { }
                    @Override public void onKeysLoaded(java.util.List<String> k, int c) { keys[0] = k; }
                    @Override public void onError(java.util.HashMap<String, String> e, int c) { keys[0] = e; }
                    @Override public void onResponse(app.model2.LoginResponse r, int c) { }
                    @Override public void onProgress(String m, int c) { }
                }, s.base, s.session());
                // Waits until the callback has filled the slot.
                return SignedIn.await(() -> keys[0]);
            };
            // The listing is fetched again each round until it equals a list holding only this
            // device's token, then fetched once more for the assertion.
            assertEquals(java.util.List.of(token), MainScreen.await(() -> java.util.List.of(token).equals(listed.get()) ? listed.get() : null));
            MainScreen.check();
        }
    }

    @Test
    public void todaysLessonsTab() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // the line above the lessons (when school starts or ends, or the next school day), then a row a lesson
            String text = tabText(open(s, 0), "7A\n"); // the student's groups are the 7A ones
            // (?s) lets the final .* span lines: any first line, then a time range such as
            // 08:15-09:00, then a line ending in " 7A".
            assertTrue(text, text.matches("(?s)[^\n]+\n\\d\\d:\\d\\d-\\d\\d:\\d\\d\n[^\n]+ 7A\n.*"));
        }
    }

    @Test
    public void homeworkTab() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // the stand-in holds no shared homework for the student's groups
            assertTrue(tabText(open(s, 2), "No homework this week").length() > 0);
        }
    }

    @Test
    public void upcomingExamsTab() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            String text = tabText(open(s, 3), "Essay");
            assertTrue(text, text.contains("Finnish 7A"));
        }
    }

    /** The app is left while the exams tab still waits for the school, then opened again: the tab asks again and shows the exams. */
    @Test
    public void upcomingExamsTabLoadsWhenTheAppIsLeftWhileLoading() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessagesOnServer.online(s);
            s.repo.putUserData("cust_homepage_tabs", "[{\"tabType\":3,\"enabled\":true},{\"tabType\":1,\"enabled\":false}]", s.account);
            ActivityController<WilmaClient> screen;
            synchronized (s.server) { // the school answers nothing while this is held
                // setup creates, starts and resumes the screen, so the exams tab sends its request
                // while the server is held.
                screen = Robolectric.buildActivity(WilmaClient.class).setup();
                // Returns once a call whose path ends in /exams is running or queued, that is, the
                // request is in flight but unanswered.
                MainScreen.awaitCall(screen.get(), path -> path.endsWith("/exams"));
                // Pausing while still holding the lock leaves the screen while the request is
                // pending.
                screen.pause();
            }
            // Resuming after the lock is released; the tab must ask again for the exams to appear.
            screen.resume();
            String text = tabText((HomeFragment) MainScreen.fragment(screen.get()), "Essay");
            assertTrue(text, text.contains("Finnish 7A"));
        }
    }

    @Test
    public void newsTab() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            String text = tabText(open(s, 6), "Lost and found");
            assertTrue(text, text.contains("Unclaimed clothes are given away on 18.12."));
        }
    }

    @Test
    public void observationsTab() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            String text = tabText(open(s, 5), "Praise");
            assertTrue(text, text.contains("Korhonen Mikko, AI7A"));
        }
    }

    @Test
    public void foodTabWithoutAMenuChosenOpensTheProvidersSetup() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            s.repo.putUserData(s.repo.keys[21], "1", s.account); // the food provider chosen in settings
            HomeFragment home = open(s, 4);
            // Polls the shadow until the food tab has started an activity.
            android.content.Intent setup = MainScreen.await(() -> org.robolectric.Shadows.shadowOf(home.requireActivity()).getNextStartedActivity());
            assertEquals(com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.SetupActivity.class.getName(), setup.getComponent().getClassName());
        }
    }

    @Test
    public void homeworkTabShowsTheErrorPanelWhenTheBackendIsDown() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            MessagesOnServer.online(s);
            // The server is stopped before the screen opens, so the homework tab's first request
            // already fails.
            s.server.stop();
            HomeFragment home = open(s, 2);
            View panel = MainScreen.await(() -> {
                // The error panel is searched only inside the pager, that is, in the tab's page.
                View v = home.getView().findViewById(R.id.viewPager).findViewById(R.id.errorLayout);
                return v != null && v.getVisibility() == View.VISIBLE ? v : null;
            });
            // The panel must show some message text besides being visible.
            assertTrue(MainScreen.text(panel).trim().length() > 0);
            assertEquals(View.VISIBLE, panel.findViewById(R.id.button_tryagain).getVisibility());
        }
    }

    @Test
    public void homeworkTabNamesTheTeacherOfACourseWithSharedHomework() throws Exception {
        try (SignedIn s = SignedIn.as("pupil", "Pupil-2026")) {
            MessagesOnServer.online(s);
            app.homework2.HomeworksJobTest.share(s, 22, "Bring the sheet music."); // Music 5B, whose teacher gave homework today
            String text = tabText(open(s, 2), "Practise the recorder piece.");
            // The row must begin with the subject, today's date as dd.MM.yy and the teacher's
            // name, each on its own line.
            assertTrue(text, text.startsWith("Music\n" + new java.text.SimpleDateFormat("dd.MM.yy").format(new java.util.Date()) + "\nKorhonen Mikko\n"));
        }
    }
}
