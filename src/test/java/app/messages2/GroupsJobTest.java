/*
 * Robolectric tests, signed in as the student, of the groups list that the drawer's Groups entry
 * opens and of one group's paged screen. openGroups drives the drawer and hands back the list once
 * it has rows. The tests use it, or the same drawer call, to check a normal load, a stored
 * password refused after the sessions expire, a stopped server, and a group page left while its
 * request is held back by locking the server.
 */
package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.GroupViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 40: the groups list (drawer "Groups") and one group's content. */
@RunWith(AppRunner.class)
public class GroupsJobTest {

    /**
     * Fires the drawer item through the menu, as a tap would. The supplier returns null until the
     * list exists and has at least one child, so the caller gets a list whose rows are already
     * bound, not one that only has an adapter.
     */
    static RecyclerView openGroups(WilmaClient activity) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_groups, 0);
        return SignedIn.await(() -> {
            RecyclerView list = activity.findViewById(R.id.wilmaObservationsView);
            // The list is looked up again on each poll because it only exists once the groups
            // page's view is in place.
            return list != null && list.getChildCount() > 0 ? list : null;
        });
    }

    @Test
    public void groupsByCaptionAndOneGroupsPages() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            RecyclerView list = openGroups(main);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals("AI7A", ((TextView) list.getChildAt(0).findViewById(R.id.subject)).getText().toString());
            // The tap only records the started intent under Robolectric, so the group screen is
            // built from that intent by hand.
            list.getChildAt(0).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            GroupViewActivity group = Robolectric.buildActivity(GroupViewActivity.class, opened).setup().get();
            assertEquals("Finnish 7A", group.getTitle().toString());
            // the first page, the group's exams
            View pages = group.findViewById(R.id.viewPager);
            // The exams arrive asynchronously, so this waits for the first page to show "Essay"
            // before the exact text is compared.
            SignedIn.await(() -> pages.getVisibility() == View.VISIBLE && MainScreen.text(pages).contains("Essay\n") ? true : null);
            // The date line comes from MainScreen.day(2), so it matches whatever date format the
            // page uses for that exam.
            assertEquals("Essay\nTopic given in class.\n" + MainScreen.day(2) + "\nKorhonen Mikko\n", MainScreen.text(pages));
            assertEquals(5, ((TabLayout) group.findViewById(R.id.tabLayout)).getTabCount());
            assertEquals(View.GONE, group.findViewById(R.id.groupViewProgress).getVisibility());
        }
    }

    /** The stored password was changed elsewhere: the signing-in sheet closes when it is refused, the app asks for it and goes on with the typed one. */
    @Test
    public void refusedStoredPasswordClosesTheSigningInSheetAndAsksForIt() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // Waiting for the welcome text means the first sign-in has finished before the stored
            // password is changed.
            MainScreen.await(() -> MainScreen.text(main.findViewById(R.id.wilmaFragmentFrame)).contains("Welcome") ? main : null);
            // With a wrong stored password and every session expired, the next request must sign
            // in again and will be refused.
            s.repo.setPassword("Student-2025", s.account);
            s.server.expireSessions();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_groups, 0);
            // The password prompt is an AuthenticateDialog fragment, so its dialog is found among
            // the activity's fragments.
            android.app.Dialog ask = SignedIn.await(() -> {
                for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof AuthenticateDialog) return ((AuthenticateDialog) f).getDialog();
                return null;
            });
            ((android.widget.EditText) ask.findViewById(R.id.subjectWriter)).setText("Student-2026");
            ask.findViewById(R.id.buttonDone).performClick();
            RecyclerView list = MainScreen.await(() -> {
                RecyclerView l = main.findViewById(R.id.wilmaObservationsView);
                return l != null && l.getChildCount() > 0 ? l : null;
            });
            assertEquals(3, list.getAdapter().getItemCount());
            // Each shown dialog is checked, so a leftover signing-in sheet fails the test even if
            // other dialogs were shown.
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                assertFalse("a signing-in sheet stays on screen", d.isShowing() && MainScreen.text(d.getWindow().getDecorView()).contains(main.getString(R.string.wilma_signing_in)));
            }
        }
    }

    @Test
    public void serverDownShowsTheErrorPanelInsteadOfTheList() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            // The server stops after the main screen is built, so only the groups request fails.
            s.server.stop();
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_groups, 0);
            android.view.ViewGroup error = SignedIn.await(() -> {
                android.view.ViewGroup e = main.findViewById(R.id.errorLayout);
                // Both conditions are needed: the error panel must replace the content, not sit
                // next to it.
                return e != null && e.getVisibility() == View.VISIBLE && main.findViewById(R.id.content).getVisibility() == View.GONE ? e : null;
            });
            assertFalse(((TextView) error.findViewById(R.id.excactlyHappened)).getText().toString().isEmpty());
        }
    }

    /** The people page is left before the school answers: the late answer finds the page gone and is dropped. */
    @Test
    public void peoplePageLeftBeforeTheCourseArrives() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            openGroups(main).getChildAt(0).performClick();
            org.robolectric.android.controller.ActivityController<GroupViewActivity> group =
                    Robolectric.buildActivity(GroupViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            View pages = group.get().findViewById(R.id.viewPager);
            SignedIn.await(() -> pages.getVisibility() == View.VISIBLE ? true : null);
            okhttp3.Dispatcher calls;
            // While this lock is held the server answers nothing. The switch to page index 3
            // starts a /groups/ request, awaitCall waits until it is in flight, and the screen is
            // destroyed before any answer comes.
            synchronized (s.server) { // the school answers nothing while this is held
                ((androidx.viewpager2.widget.ViewPager2) pages).setCurrentItem(3, false);
                calls = MainScreen.awaitCall(main, path -> path.startsWith("/groups/"));
                group.pause().stop().destroy();
            }
            // Once the lock is released, this waits until the dispatcher has no running or queued
            // call left. Idling the main looper then runs any callback the late answer posted
            // against the destroyed page, and the test fails only if that throws.
            SignedIn.await(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0 ? true : null);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
