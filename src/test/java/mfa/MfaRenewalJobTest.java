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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 12 for an MFA user: the expired session is renewed with the stored password and a new code, and the screen goes on. */
@RunWith(AppRunner.class)
public class MfaRenewalJobTest {

    @Test
    public void expiredSessionAsksForANewCodeAndTheWeekShows() throws Exception {
        SchoolServiceStandIn server = new SchoolServiceStandIn();
        String base = server.start(0);
        AccountRepository repo = AccountRepository.getInstance(RuntimeEnvironment.getApplication());
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicLoginActivity.class).putExtra("serverurl", base).putExtra("name", "School");
            BasicLoginActivity login = Robolectric.buildActivity(BasicLoginActivity.class, intent).setup().get();
            ((EditText) login.findViewById(R.id.username)).setText("principal");
            ((EditText) login.findViewById(R.id.password)).setText("Principal-2026");
            login.findViewById(R.id.report).performClick();
            ((EditText) SignedIn.await(() -> codeField(login.getSupportFragmentManager().getFragments()))).setText("482913");
            SchoolAccount account = SignedIn.await(repo::getCurrentAccount);
            String before = repo.getUserValue(account, 5);
            server.expireSessions();

            TeacherSchedule week = Robolectric.buildActivity(TeacherSchedule.class, new Intent(RuntimeEnvironment.getApplication(), TeacherSchedule.class)
                    .putExtra("teacher", new Info(102, "Korhonen Mikko", "KOM"))).setup().get();
            ((EditText) SignedIn.await(() -> codeField(week.getSupportFragmentManager().getFragments()))).setText("482913");

            RecyclerView days = week.findViewById(R.id.scheduleView);
            assertNotNull(SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null));
            assertNotEquals(before, repo.getUserValue(account, 5));
        } finally {
            server.stop();
            for (SchoolAccount a : repo.getAccounts()) repo.removeAccount(RuntimeEnvironment.getApplication(), a);
        }
    }

    /** The code field of a shown MFA sheet among the fragments (and their children), or null. */
    private static EditText codeField(java.util.List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof MfaDialog && ((MfaDialog) f).getDialog() != null && ((MfaDialog) f).getDialog().isShowing()) return ((MfaDialog) f).getDialog().findViewById(R.id.otpCode);
            EditText inner = f.isAdded() ? codeField(f.getChildFragmentManager().getFragments()) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
