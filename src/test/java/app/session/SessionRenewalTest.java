/*
 * Covers recovery when a screen's request meets an expired or unusable school session. The screen
 * used is the teacher week, which openTeacherWeek builds directly with a teacher in its extras.
 * Password accounts come from SignedIn. OIDC accounts come from the Oidc helper, which starts the
 * school service and its provider, signs in through a simulated browser result, and removes every
 * account on close. Each test expires sessions, changes the stored password, stops the server or
 * revokes tokens, then opens the screen and waits for the week's rows or for the sheet or browser
 * intent shown instead.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import account2.SchoolAccount;
import app.messages2.AuthenticateDialog;
import app.model5.Info;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import com.lorvavo.alrara.ui.activities.OidcSignInTest;
import com.lorvavo.alrara.ui.wilma.activities.viewers.TeacherSchedule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.OidcProviderStandIn;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/**
 * Job 12: a screen's request fails because the school session has expired; the app signs in again
 * and the interrupted request's data shows.
 */
@RunWith(AppRunner.class)
public class SessionRenewalTest {
    /**
     * The application context used by the Oidc helper and by openTeacherWeek; the account
     * repository is obtained from it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void expiredSessionIsRenewedWithTheStoredPasswordAndTheWeekShows() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // The session before expiry, compared afterwards to show that a new sign-in replaced
            // it.
            String before = s.session();
            s.server.expireSessions();

            RecyclerView days = openTeacherWeek().findViewById(R.id.scheduleView);

            SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null);
            assertNotEquals(before, s.session());
        }
    }

    /** The password changed elsewhere: the stored one is refused, the app asks for it and goes on with the typed one. */
    @Test
    public void refusedStoredPasswordIsAskedForAndTheWeekShows() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // The stored password no longer matches the one the account signed in with, so the
            // automatic renewal is refused.
            s.repo.setPassword("Teacher-2025", s.account);
            s.server.expireSessions();
            TeacherSchedule week = openTeacherWeek();

            Dialog ask = SignedIn.await(() -> {
                // Polls the week screen's fragments until an AuthenticateDialog appears, then
                // returns its dialog.
                for (Fragment f : week.getSupportFragmentManager().getFragments()) if (f instanceof AuthenticateDialog) return ((AuthenticateDialog) f).getDialog();
                return null;
            });
            ((EditText) ask.findViewById(R.id.subjectWriter)).setText("Teacher-2026");
            ask.findViewById(R.id.buttonDone).performClick();

            RecyclerView days = week.findViewById(R.id.scheduleView);
            assertNotNull(SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null));
        }
    }

    /** When the school can't be reached, the screen offers to try again; backing out of the sheet closes it. */
    @Test
    public void unreachableSchoolOffersRetryAndBackingOutClosesTheScreen() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.server.stop();
            TeacherSchedule week = openTeacherWeek();

            // With the server stopped, the latest dialog is the sheet, and its button must read as
            // the try-again string.
            Dialog sheet = SignedIn.await(ShadowDialog::getLatestDialog);
            assertEquals(week.getString(R.string.wilma_tryagain), ((TextView) sheet.findViewById(R.id.buttonDone)).getText().toString());
            // cancel, unlike dismiss, counts as backing out, which the screen answers by
            // finishing.
            sheet.cancel();
            // Runs the posted cancel handling before isFinishing is checked.
            ShadowLooper.idleMainLooper();
            assertTrue(week.isFinishing());
        }
    }

    /** An account made by OIDC sign-in: the session is renewed with its refreshed tokens, without the browser. */
    @Test
    public void oidcAccountIsRenewedWithItsTokens() throws Exception {
        try (Oidc o = new Oidc()) {
            // Sessions are expired only after setup, so the OIDC sign-in first produced a working
            // session.
            o.school.expireSessions();

            RecyclerView days = openTeacherWeek().findViewById(R.id.scheduleView);

            SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null);
            // The provider records each token request's grant type. The expected list is the
            // sign-in's code exchange, then one refresh for the renewal, with no second code
            // exchange, so the browser was not used again.
            assertEquals(List.of("authorization_code", "refresh_token"), o.provider.tokenGrants);
        }
    }

    /** The provider no longer refreshes the tokens: the app sends the user through the browser again and goes on. */
    @Test
    public void revokedOidcTokensSendTheUserThroughTheBrowserAgain() throws Exception {
        try (Oidc o = new Oidc()) {
            // Revoking makes any refresh fail, which leaves a new browser sign-in as the only way
            // back in.
            o.provider.revokeTokens();
            o.school.expireSessions();
            TeacherSchedule week = openTeacherWeek();

            // signInStarted yields the browser intent once the screen has launched it. The result
            // fed back is what the provider page would return after the user signs in.
            Intent browser = SignedIn.await(() -> OidcProviderStandIn.signInStarted(week));
            shadowOf(week).receiveResult(browser, Activity.RESULT_OK, OidcProviderStandIn.browse(browser, "anna.virtanen@school.example", "Teacher-2026"));

            RecyclerView days = week.findViewById(R.id.scheduleView);
            SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null);
            // The expected grants are the original code exchange, the refused refresh, the code
            // exchange from the second browser round, and one more refresh after it.
            assertEquals(List.of("authorization_code", "refresh_token", "authorization_code", "refresh_token"), o.provider.tokenGrants);
        }
    }

    /** The school and its OIDC provider, with the teacher signed in through the provider (access tokens of 30 s are refreshed at each use). */
    private final class Oidc implements AutoCloseable {
        final SchoolServiceStandIn school = new SchoolServiceStandIn();
        final OidcProviderStandIn provider = new OidcProviderStandIn();

        Oidc() throws Exception {
            String base = school.start(0);
            provider.start(0);
            provider.installCertificate();
            provider.listIn(school, "City ID", "alrara-app", "profile email");
            provider.accessTokenSeconds = 30;
            // Installed before the sign-in screen opens, so picking the provider can start a
            // browser intent.
            OidcProviderStandIn.installBrowser(context);
            BasicLoginActivity login = StandIn.signInScreen(base);
            Intent browser = OidcSignInTest.pickProvider(login, "City ID");
            // Feeds back the browser's result as if the user had signed in on the provider's page.
            shadowOf(login).receiveResult(browser, Activity.RESULT_OK, OidcProviderStandIn.browse(browser, "anna.virtanen@school.example", "Teacher-2026"));
            // The constructor returns only once the repository has a current account, so each test
            // starts signed in.
            SignedIn.await(() -> AccountRepository.getInstance(context).getCurrentAccount());
        }

        @Override
        public void close() {
            provider.stop();
            school.stop();
            AccountRepository repo = AccountRepository.getInstance(context);
            // Every account is removed, so the next test's sign-in starts from an empty
            // repository.
            for (SchoolAccount a : repo.getAccounts()) repo.removeAccount(context, a);
        }
    }

    private TeacherSchedule openTeacherWeek() {
        // The week screen is started directly with the teacher extra, without going through the
        // teachers list.
        Intent intent = new Intent(context, TeacherSchedule.class).putExtra("teacher", new Info(101, "Virtanen Anna", "VIA"));
        return Robolectric.buildActivity(TeacherSchedule.class, intent).setup().get();
    }
}
