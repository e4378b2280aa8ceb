/*
 * Runs an OIDC provider server next to the school server and lists it in the school's provider
 * list. It also installs a browser handler, and the provider is started before each test and
 * stopped after. A sign-in taps the provider's button in the oidcSelector list, takes the browser
 * intent the screen starts, and feeds the provider's answer back with receiveResult. The tests
 * check the stored account and a single authorization_code grant, and that signing in again adds
 * no account. They also check that a refused sign-in leaves the screen ready with no token
 * request, and that an unreachable provider shows the retry sheet.
 */
package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import account.AccountRepository;
import account2.SchoolAccount;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.OidcProviderStandIn;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.SignedIn;
import testing.StandIn;

/** Job 7: signing in on the server's login screen through the OIDC provider the school lists. */
@RunWith(AppRunner.class)
public class OidcSignInTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule public final StandIn school = new StandIn();
    private final OidcProviderStandIn provider = new OidcProviderStandIn();

    public OidcSignInTest() throws Exception {
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the provider pick a free port.
        provider.start(0);
        provider.installCertificate();
        // The provider is listed under the name "City ID", the name the tests later tap.
        provider.listIn(school.server, "City ID", "alrara-app", "profile email");
        // Installs a browser handler for the provider's sign-in step.
        OidcProviderStandIn.installBrowser(context);
    }

    @After
    public void stop() {
        provider.stop();
    }

    @Test
    public void teacherSignsInThroughTheCityProvider() throws Exception {
        BasicLoginActivity login = school.signInScreen();
        Intent browser = pickProvider(login, "City ID");
        // The browser step's outcome comes back as if the browser activity returned RESULT_OK with
        // this data.
        shadowOf(login).receiveResult(browser, Activity.RESULT_OK, OidcProviderStandIn.browse(browser, "anna.virtanen@school.example", "Teacher-2026"));

        // Polls only for WilmaClient, since getNextStartedActivity removes any other intent it
        // returns along the way.
        SignedIn.await(() -> {
            Intent next = shadowOf(login).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(WilmaClient.class.getName()) ? next : null;
        });
        AccountRepository repo = AccountRepository.getInstance(context);
        SchoolAccount account = repo.getCurrentAccount();
        // The account's school field holds the address used to sign in at the provider.
        assertEquals("anna.virtanen@school.example", account.school);
        assertTrue(repo.getUserString(account, AuthenticatorService.oidcConfigKey).contains("City ID"));
        // Key 5 of allKeys must hold the session cookie set by the school server.
        assertTrue(repo.getUserString(account, AuthenticatorService.allKeys[5]).startsWith(SchoolServiceStandIn.SESSION_COOKIE));
        // Exactly one token request was made, and it was a code exchange.
        assertEquals(List.of("authorization_code"), provider.tokenGrants);
    }

    /** Signing in through the provider again while the account is still on the phone opens the main screen and adds no account. */
    @Test
    public void signingInAgainWithTheAccountOnThePhoneOpensTheMainScreen() throws Exception {
        int accounts = 0;
        for (int round = 0; round < 2; round++) {
            BasicLoginActivity login = school.signInScreen();
            Intent browser = pickProvider(login, "City ID");
            shadowOf(login).receiveResult(browser, Activity.RESULT_OK, OidcProviderStandIn.browse(browser, "anna.virtanen@school.example", "Teacher-2026"));
            SignedIn.await(() -> {
                Intent next = shadowOf(login).getNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(WilmaClient.class.getName()) ? next : null;
            });
            // The count is taken after the first round, so the second round can be compared with
            // it.
            if (round == 0) accounts = AccountRepository.getInstance(context).getAccounts().length;
        }
        // The second sign-in reuses the stored account and adds none.
        assertEquals(accounts, AccountRepository.getInstance(context).getAccounts().length);
    }

    /** A refused sign-in at the provider counts as the user's own cancel: no error, the screen is usable again. */
    @Test
    public void refusedAtTheProviderLeavesTheLoginScreenReady() throws Exception {
        BasicLoginActivity login = school.signInScreen();
        Intent browser = pickProvider(login, "City ID");
        // With a wrong password the provider refuses, yet the browser step still ends with
        // RESULT_OK; the refusal travels in the returned data.
        shadowOf(login).receiveResult(browser, Activity.RESULT_OK, OidcProviderStandIn.browse(browser, "anna.virtanen@school.example", "wrong"));
        // Idling the main looper lets the screen handle the returned result before it is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar2).getVisibility());
        assertTrue(login.findViewById(R.id.username).isEnabled());
        assertEquals(0, AccountRepository.getInstance(context).getAccounts().length);
        // A refusal ends before any token is requested.
        assertTrue(provider.tokenGrants.isEmpty());
    }

    /** When the provider can't be reached, the login error sheet offers to try again. */
    @Test
    public void unreachableProviderShowsTheRetrySheet() throws Exception {
        BasicLoginActivity login = school.signInScreen();
        // The provider is stopped after the screen has its list, so the tap's request to the
        // provider fails.
        provider.stop();
        tapProvider(login, "City ID");

        Dialog sheet = SignedIn.await(ShadowDialog::getLatestDialog);
        // The sheet must have a retry button labelled with the try-again text.
        TextView retry = sheet.findViewById(R.id.buttonDone);
        assertNotNull(retry);
        assertEquals(login.getString(R.string.wilma_tryagain), retry.getText().toString());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.progressBar2).getVisibility());
    }

    /** Taps the provider's button in the list the server sent. */
    private static void tapProvider(BasicLoginActivity login, String name) {
        // Polls for the button because the list is filled only after the server's provider list
        // arrives.
        RecyclerView list = login.findViewById(R.id.oidcSelector);
        SignedIn.await(() -> {
            // Measures and lays out the list at 1000 by up to 2000 pixels on every poll, since its
            // child views exist only after layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                Button b = list.getChildAt(i).findViewById(R.id.provider);
                // Returns the first button whose text equals the name; no match returns null and
                // polling continues.
                if (name.contentEquals(b.getText())) return b;
            }
            return null;
        }).performClick();
    }

    /** Taps the provider and returns the intent of the browser step AppAuth starts for a result. */
    public static Intent pickProvider(BasicLoginActivity login, String name) {
        tapProvider(login, name);
        // The browser step starts only after the tap has been handled, so it is polled for.
        return SignedIn.await(() -> OidcProviderStandIn.signInStarted(login));
    }
}
