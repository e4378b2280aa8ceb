package wilma.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import account2.SchoolAccount;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import com.lorvavo.alrara.ui.activities.OidcSignInTest;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import stubs.server.OidcProviderStandIn;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;
import testing.StandIn;

/**
 * Job 12 inside the main screen: a screen of WilmaClient (the timetable, an OidcSignInFragment) finds
 * the session of an OIDC account ended and the provider's tokens revoked; it sends the user through
 * the provider's browser page again and the week loads.
 */
@RunWith(AppRunner.class)
public class OidcReloginJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void revokedTokensOnTheTimetableSignInThroughTheBrowserAndTheWeekShows() throws Exception {
        SchoolServiceStandIn school = new SchoolServiceStandIn();
        OidcProviderStandIn provider = new OidcProviderStandIn();
        try {
            String base = school.start(0);
            provider.start(0);
            provider.installCertificate();
            provider.listIn(school, "City ID", "alrara-app", "profile email");
            provider.accessTokenSeconds = 30; // AppAuth refreshes the tokens at each use
            OidcProviderStandIn.installBrowser(context);
            BasicLoginActivity login = StandIn.signInScreen(base);
            Intent browser = OidcSignInTest.pickProvider(login, "City ID");
            shadowOf(login).receiveResult(browser, Activity.RESULT_OK, OidcProviderStandIn.browse(browser, "anna.virtanen@school.example", "Teacher-2026"));
            // This waits until the first sign-in has stored an account, so the revocation below
            // comes after it and cannot affect it.
            SignedIn.await(() -> AccountRepository.getInstance(context).getCurrentAccount());
            provider.revokeTokens();
            school.expireSessions();

            WilmaClient main = MainScreen.open("schedule");
            assertTrue(MainScreen.fragment(main) instanceof OidcSignInFragment);
            // The screen starts the browser sign-in by itself. The test only waits for that intent
            // and answers it with the same user.
            Intent again = SignedIn.await(() -> OidcProviderStandIn.signInStarted(main));
            shadowOf(main).receiveResult(again, Activity.RESULT_OK, OidcProviderStandIn.browse(again, "anna.virtanen@school.example", "Teacher-2026"));

            RecyclerView days = main.findViewById(R.id.scheduleView);
            // The week counts as shown once the schedule list has at least one child view.
            MainScreen.await(() -> days.getChildCount() > 0 ? days : null);
            // There is one authorization_code grant per browser sign-in, the first and this one;
            // grants of any other type are not counted.
            assertEquals("signed in through the browser twice", 2, Collections.frequency(provider.tokenGrants, "authorization_code"));
            MainScreen.check();
        } finally {
            provider.stop();
            school.stop();
            AccountRepository repo = AccountRepository.getInstance(context);
            // Every account is removed so the next test starts signed out.
            for (SchoolAccount a : repo.getAccounts()) repo.removeAccount(context, a);
        }
    }
}
