/*
 * Signs in with MFA, expires every session on the server, then opens a teacher's week schedule.
 * That screen must ask for a new code, and after the code is entered its rows appear and user
 * value 5 has changed. codeField walks fragment trees recursively, because the sheet may sit in a
 * child fragment manager rather than the activity's own.
 */
package mfa;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import account2.SchoolAccount;
import app.model5.Info;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import com.lorvavo.alrara.ui.wilma.activities.viewers.TeacherSchedule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/** Job 12 for an MFA user: the expired session is renewed with the stored password and a new code, and the screen goes on. */
@RunWith(AppRunner.class)
public class MfaRenewalJobTest {

    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void expiredSessionAsksForANewCodeAndTheWeekShows() throws Exception {
        AccountRepository repo = AccountRepository.getInstance(RuntimeEnvironment.getApplication());
        BasicLoginActivity login = standIn.signIn("principal", "Principal-2026");
        ((EditText) SignedIn.await(() -> codeField(login.getSupportFragmentManager().getFragments()))).setText("482913");
        SchoolAccount account = SignedIn.await(repo::getCurrentAccount);
        // User value 5 is read before expiry and compared at the end; a different value shows the
        // renewal stored something new.
        String before = repo.getUserValue(account, 5);
        // After this the next request from the app meets an expired session, which starts the
        // renewal.
        standIn.server.expireSessions();

        // The teacher extra gives the screen the person to load. The activity is built and set up
        // directly rather than started.
        TeacherSchedule week = Robolectric.buildActivity(TeacherSchedule.class, new Intent(RuntimeEnvironment.getApplication(), TeacherSchedule.class)
                .putExtra("teacher", new Info(102, "Korhonen Mikko", "KOM"))).setup().get();
        ((EditText) SignedIn.await(() -> codeField(week.getSupportFragmentManager().getFragments()))).setText("482913");

        RecyclerView days = week.findViewById(R.id.scheduleView);
        // The week counts as shown once the adapter holds at least one row.
        assertNotNull(SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null));
        assertNotEquals(before, repo.getUserValue(account, 5));
    }

    /** The code field of a shown MFA sheet among the fragments (and their children), or null. */
    private static EditText codeField(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            // A showing sheet is returned at once. Otherwise the search descends only into added
            // fragments, because getChildFragmentManager throws for a fragment not attached to a
            // host.
            if (f instanceof MfaDialog && ((MfaDialog) f).getDialog() != null && ((MfaDialog) f).getDialog().isShowing()) return ((MfaDialog) f).getDialog().findViewById(R.id.otpCode);
            EditText inner = f.isAdded() ? codeField(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
