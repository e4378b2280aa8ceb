package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import account.AccountRepository;
import account2.SchoolAccount;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import app.homework2.HomeworksFragment;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import homepage.HomeFragment;
import java.net.URI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.server.ChildSignInRoutes;
import stubs.server.HostProxy;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/**
 * Job 11: a child account signs in (as the QR code starts it), first setting its own password.
 * The phone reaches the child server (R.string.alrara_child_wilmaserver, https://child.alrara.example)
 * through a proxy for that host alone, which hands it to the stand-in. The proxy and its certificate
 * are set before the app starts, as on a phone: the app's HTTP client takes both when it is made.
 */
@RunWith(AppRunner.class)
public class ChildLoginActivityTest {
    private static SchoolServiceStandIn server;
    private static HostProxy childServer;
    private String child;
    private ActivityController<WilmaClient> main;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new SchoolServiceStandIn();
        childServer = HostProxy.forwarding("child.alrara.example", URI.create(server.start(0)).getPort()).install();
    }

    @AfterClass
    public static void stopServers() {
        childServer.close();
        server.stop();
    }

    @Before
    public void addChild() {
        SignedIn.useBackend(server);
        child = ChildSignInRoutes.addChildAccount(server, "guardian", "pupil", "Given-by-mum1");
    }

    @After
    public void closeMainScreen() {
        if (main != null) main.pause().stop().destroy(); // its late replies lay out no views in the next test
    }

    /** The screen as the child's QR code starts it. */
    private ChildLoginActivity fromQr(String password) {
        return Robolectric.buildActivity(ChildLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChildLoginActivity.class)
                .putExtra("username", child).putExtra("password", password)).setup().get();
    }

    private static void type(ChildLoginActivity a, String first, String second) {
        ((EditText) a.findViewById(R.id.username)).setText(first);
        ((EditText) a.findViewById(R.id.password)).setText(second);
        a.findViewById(R.id.report).performClick();
    }

    @Test
    public void firstSignInSetsTheChildsOwnPasswordAndOpensTheMainScreen() {
        ChildLoginActivity login = fromQr("Given-by-mum1");
        android.widget.TextView title = login.findViewById(R.id.textView11);
        SignedIn.await(() -> login.getString(R.string.wilma_change_password).contentEquals(title.getText()) ? true : null);

        type(login, "Aino-own-pass2", "Aino-own-pass2");
        Intent main = SignedIn.await(shadowOf(login)::getNextStartedActivity);
        assertEquals(WilmaClient.class.getName(), main.getComponent().getClassName());
        AccountRepository repo = AccountRepository.getInstance(login);
        SchoolAccount account = repo.getCurrentAccount();
        assertEquals(login.getString(R.string.alrara_child_wilmaserver), repo.getUserValue(account, 9));
        assertEquals("Aino-own-pass2", repo.getPassword(account));
    }

    /** A rotation keeps the child's own drawer: no entries of the full drawer appear. */
    @Test
    public void theChildsDrawerStaysItsOwnWhenTheScreenTurns() {
        ActivityController<WilmaClient> screen = mainScreen();
        String drawer = drawer(screen.get());
        screen.recreate();
        assertEquals(drawer, drawer(screen.get()));
    }

    /** Two rotations on a drawer screen keep the screen, its title, its drawer check and the back stack; Back goes home. */
    @Test
    public void turningTheScreenKeepsTheDrawerScreenAndItsBackStack() {
        ActivityController<WilmaClient> screen = mainScreen();
        screen.get().<DrawerLayout>findViewById(R.id.drawer_layout).openDrawer(GravityCompat.START, false);
        MainScreen.await(() -> MainScreen.clickable(screen.get().findViewById(R.id.nav_view), "Homework")).performClick();
        MainScreen.await(() -> homeworkLoaded(screen.get()) ? true : null);
        screen.recreate();
        screen.recreate();
        WilmaClient turned = screen.get();
        MainScreen.await(() -> homeworkLoaded(turned) ? true : null);
        assertEquals(1, turned.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Homework", turned.getTitle().toString());
        assertEquals(R.id.nav_homeworks, turned.<NavigationView>findViewById(R.id.nav_view).getCheckedItem().getItemId());
        turned.onBackPressed();
        MainScreen.await(() -> MainScreen.fragment(turned) instanceof HomeFragment ? true : null);
        assertEquals(0, turned.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void differingNewPasswordsAreNotSent() {
        ChildLoginActivity login = fromQr("Given-by-mum1");
        android.widget.TextView title = login.findViewById(R.id.textView11);
        SignedIn.await(() -> login.getString(R.string.wilma_change_password).contentEquals(title.getText()) ? true : null);

        type(login, "Aino-own-pass2", "Aino-own-pass3");
        assertEquals(login.getString(R.string.wilma_passwords_match_error), String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        assertFalse(login.findViewById(R.id.progressBar2).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void wrongPasswordIsMarkedOnTheFields() {
        ChildLoginActivity login = fromQr("not-the-one");
        EditText password = login.findViewById(R.id.password);
        SignedIn.await(password::getError);
        assertEquals(login.getString(R.string.wilma_check_again), String.valueOf(password.getError()));
        assertEquals(0, AccountRepository.getInstance(login).getAccounts().length);
    }

    /** The main screen the child's first sign-in opens, set up. */
    private ActivityController<WilmaClient> mainScreen() {
        ChildLoginActivity login = fromQr("Given-by-mum1");
        android.widget.TextView title = login.findViewById(R.id.textView11);
        SignedIn.await(() -> login.getString(R.string.wilma_change_password).contentEquals(title.getText()) ? true : null);
        type(login, "Aino-own-pass2", "Aino-own-pass2");
        return main = Robolectric.buildActivity(WilmaClient.class, SignedIn.await(shadowOf(login)::getNextStartedActivity)).setup();
    }

    /** The homework screen is shown and its load is over (its progress bar gone). */
    private static boolean homeworkLoaded(WilmaClient main) {
        Fragment shown = MainScreen.fragment(main);
        return shown instanceof HomeworksFragment && shown.getView() != null
                && shown.getView().findViewById(R.id.wilmaObservationsProgressbar).getVisibility() != View.VISIBLE;
    }

    /** The titles of the drawer's entries, one a line. */
    private static String drawer(WilmaClient main) {
        Menu menu = main.<NavigationView>findViewById(R.id.nav_view).getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append("\n");
        return titles.toString();
    }
}
