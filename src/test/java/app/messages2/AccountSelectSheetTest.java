/*
 * Tests the account sheet opened from the main screen's header. openSheet taps the switch icon,
 * drains the main looper so the sheet fragment is attached, and lays out its window by hand so the
 * RecyclerView creates clickable rows. addAccount signs a second user in through the password
 * screen and waits until it starts the next activity; from then on the repository's current
 * account is the added one. The tests cover switching accounts, the add button, and reloading
 * roles after the server has expired sessions.
 */
package app.messages2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.LoginActivity;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/**
 * Job 13: switch account, or add one, from the main screen's header.
 */
@RunWith(AppRunner.class)
public class AccountSelectSheetTest {

    /** Signs a second user in on the same school through the password sign-in screen. */
    public static void addAccount(SignedIn s, String user, String password) {
        // StandIn.send fills and submits the sign-in screen. The await polls
        // getNextStartedActivity until it is non-null, that is, until sign-in has finished and
        // moved on.
        SignedIn.await(shadowOf(StandIn.send(StandIn.signInScreen(s.base), user, password))::getNextStartedActivity);
    }

    /** The main screen with the header's switch icon tapped: the sheet's root view. */
    private static View openSheet(WilmaClient main) {
        main.findViewById(R.id.switchRole).performClick();
        // The click only schedules the fragment transaction. Without idling, the sheet is not yet
        // in the fragment manager and orElseThrow fails.
        ShadowLooper.idleMainLooper();
        AccountSelectSheet sheet = (AccountSelectSheet) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AccountSelectSheet).findFirst().orElseThrow();
        View root = sheet.getDialog().getWindow().getDecorView();
        // Measures exactly 1080 wide and at most 1920 high, then lays out at the measured height.
        // Without a layout pass the RecyclerView has no child rows to find or click.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        return root;
    }

    @Test
    public void tappingAnotherAccountMakesItCurrentAndRestartsTheMainScreen() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            addAccount(s, "student", "Student-2026");
            // After addAccount the added student is current, as value 0 of the current account
            // shows.
            assertEquals("Nieminen Eero", s.repo.getUserValue(s.repo.getCurrentAccount(), 0));
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            RecyclerView accounts = openSheet(main).findViewById(R.id.accountsView);
            // Two accounts: the teacher signed in first and the student added afterwards.
            assertEquals(2, accounts.getAdapter().getItemCount());

            View teacherRow = null;
            // Scans only the rows that are laid out. If the teacher's name is not among them,
            // teacherRow stays null and the click throws NullPointerException.
            for (int i = 0; i < accounts.getChildCount(); i++) {
                TextView name = accounts.getChildAt(i).findViewById(R.id.roleName);
                if ("Virtanen Anna".contentEquals(name.getText())) teacherRow = accounts.getChildAt(i);
            }
            teacherRow.performClick();

            // Switching finishes this main screen, starts a fresh WilmaClient and makes the
            // teacher's account current in the repository.
            assertTrue(main.isFinishing());
            assertEquals(WilmaClient.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Virtanen Anna", s.repo.getUserValue(s.repo.getCurrentAccount(), 0));
        }
    }

    @Test
    public void addAccountOpensTheSignInHub() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            openSheet(main).findViewById(R.id.addAccountBtn).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void reloadingRolesOnAnEndedSessionSignsInAgainAndLoadsThem() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            WilmaClient main = Robolectric.buildActivity(WilmaClient.class).setup().get();
            View sheet = openSheet(main);
            // Keeps the old session cookie so a new sign-in can be detected once expireSessions
            // makes the server drop it.
            String before = s.session();
            s.server.expireSessions();
            sheet.findViewById(R.id.refreshRoles).performClick();

            // The first wait ends when the stored session changes. The second ends when the
            // progress bar turns INVISIBLE, meaning the role reload finished.
            SignedIn.await(() -> s.session().equals(before) ? null : true);
            SignedIn.await(() -> sheet.findViewById(R.id.progressBar3).getVisibility() == View.INVISIBLE ? true : null);
            assertTrue(s.session().startsWith("Wilma2SID="));
        }
    }
}
