/*
 * Starts MainActivity, the app's start gate, with launcher and shortcut intents under Robolectric,
 * and follows where it sends the user. A signed-in account goes to WilmaClient, with a shortcut's
 * section in the "task" extra. An account in the old storage format is migrated behind a progress
 * dialog, and an account on a school's former address is moved to the new one. The tests also
 * cover the lock sheet, including after a rotation and on cancel, a failed address check whose
 * close button skips ahead, and the restart path from SplashScreen. The next started activity is
 * polled with SignedIn.await, since the gate decides only after background work.
 * storeInTheOldFormat rewrites the signed-in account so the gate's migration has something to
 * convert.
 */
package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.alrara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.AppRunner;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Jobs 2, 3 and 86 (the shortcuts of the manifest's android.app.shortcuts): the start gate from the launcher or a launcher shortcut, the app lock, the server-address check. */
@RunWith(AppRunner.class)
public class StartGateJobTest {

    /** The launcher (or a shortcut) starts the app with the backend of developer tools at the stand-in. */
    private static MainActivity launch(SignedIn s, String action) {
        // Messages are served before launch, so the gate's requests have answers.
        MessagesOnServer.online(s);
        return launch(action);
    }

    private static MainActivity launch(String action) {
        // setClass keeps the given action but makes the intent explicit, so any shortcut action
        // reaches MainActivity.
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work the gate posted during setup before the caller looks at it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void signedInStartOpensTheMainScreen() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MainActivity activity = launch(s, Intent.ACTION_MAIN);
            Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
            // A plain launcher start carries no task extra, unlike the shortcuts.
            assertNull(next.getStringExtra("task"));
            assertTrue(activity.isFinishing());
            // The gate leaves a value under mig_check_tstamp on the way through.
            assertNotNull(s.repo.getUserString(s.account, "mig_check_tstamp"));
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = stubs.server.AccountManagerStandIn.class)
    public void accountOfTheOldFormatIsMigratedOnTheWayToTheMainScreen() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
            // The account is converted before the launch, so the gate meets the old layout.
            String cookies = storeInTheOldFormat(s);

            MainActivity activity = launch(Intent.ACTION_MAIN);
            Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
            account2.SchoolAccount migrated = s.repo.getCurrentAccount();
            assertEquals(s.account.name, migrated.name);
            // The stored password is now encrypted by the api client and decrypts back to the
            // account password.
            assertEquals("Teacher-2026", s.repo.getApiClient().decrypt(s.repo.getStoredPassword(migrated)));
            // The session cookies, read through getDecryptedPassword, survive the migration
            // unchanged.
            assertEquals(cookies, s.repo.getDecryptedPassword(migrated));
            // The Base64 address written by storeInTheOldFormat is stored in plain form again,
            // with its trailing slash.
            assertEquals(s.base + "/", s.repo.getUserString(migrated, s.repo.keys[9]));
            // The OIDC config the old layout lacks stays absent after migration.
            assertNull(accounts.getUserData(migrated.getAccount(), "oidc_config"));
        }
    }

    /**
     * The old store: the account named by the user alone, its password, user data and session in Base64;
     * stored before the OIDC keys existed, it lacks them. Returns the session's cookies.
     */
    private static String storeInTheOldFormat(SignedIn s) {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        // The cookies are read before the rename, while the account still has its current name.
        String cookies = s.repo.getDecryptedPassword(s.account);
        // The renamed account is named by the user name alone.
        account2.SchoolAccount old = s.repo.renameAccount(s.account, "teacher");
        accounts.setPassword(old.getAccount(), base64("Teacher-2026"));
        // The cookie key takes the saved cookies rather than the account's user data. Keys
        // starting with "oidc_" are cleared, and any missing value is stored as the encoding of
        // "", which is "", so every other key is present.
        for (String key : s.repo.keys) {
            String value = key.equals(com.lorvavo.alrara.api.auth.AuthenticatorService.cookiesKey) ? cookies : accounts.getUserData(old.getAccount(), key);
            accounts.setUserData(old.getAccount(), key, key.startsWith("oidc_") ? null : base64(value == null ? "" : value));
        }
        // The current-user preferences are re-encoded as well, matching the rest of the old
        // layout.
        android.content.SharedPreferences prefs = s.repo.getApiClient().getPreferences();
        prefs.edit().putString("currentUser", base64(prefs.getString("currentUser", null)))
                .putString("currentUserDomain", base64(prefs.getString("currentUserDomain", null))).apply();
        return cookies;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = stubs.server.AccountManagerStandIn.class)
    public void theMigrationRunsBehindItsProgressDialog() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            MessagesOnServer.online(s);
            storeInTheOldFormat(s);

            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            // Only create() runs, not setup(), so the migration has started but no posted work has
            // run, and the dialog can be seen while it is still up.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
            // onCreate has returned and the main thread is free: the progress dialog is up
            Dialog progress = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.migrating_username), shadowOf(progress).getTitle().toString());
            assertTrue(progress.isShowing());
            Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
            // The dialog is closed by the time the main screen is started.
            assertFalse(progress.isShowing());
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = stubs.server.AccountManagerStandIn.class)
    public void anAccountOnTheFormerAddressOfAListedSchoolMovesToItsAddressOnStart() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // The former host is written where the address is kept, at keys[9].
            s.repo.putUserData(s.repo.keys[9], "https://wilma.oldtown.example/", s.account); // where the school was before it moved
            MainActivity activity = launch(s, Intent.ACTION_MAIN);
            Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
            account2.SchoolAccount moved = s.repo.getCurrentAccount();
            assertEquals(s.base + "/", s.repo.getUserString(moved, s.repo.keys[9]));
            // The former address is kept under migUrlKey after the move.
            assertEquals("https://wilma.oldtown.example/", s.repo.getUserString(moved, com.lorvavo.alrara.api.auth.AuthenticatorService.migUrlKey));
            // The account name is re-encoded from the school and the new address, so the account
            // is renamed as well.
            assertEquals(account2.SchoolAccount.encodeAccountName(moved.school, s.base + "/"), moved.name);
        }
    }

    private static String base64(String value) {
        // NO_WRAP keeps the output on one line; for example "abc" becomes "YWJj".
        return android.util.Base64.encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    @Test
    public void eachLauncherShortcutOpensItsSection() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            android.content.Context app = RuntimeEnvironment.getApplication();
            // The shortcuts resource is found through the android.app.shortcuts meta-data on
            // MainActivity, so the test follows whatever the manifest declares.
            android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(
                    new android.content.ComponentName(app, MainActivity.class), android.content.pm.PackageManager.GET_META_DATA);
            android.content.res.XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt("android.app.shortcuts"));
            java.util.List<String> tasks = new java.util.ArrayList<>();
            // Walks the XML events and acts only on the start tags of intent elements, reading
            // their action in the android namespace.
            for (int e = xml.next(); e != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e != org.xmlpull.v1.XmlPullParser.START_TAG || !xml.getName().equals("intent")) continue;
                String action = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
                // Each shortcut gets a fresh MainActivity, so one start does not affect the next.
                MainActivity activity = launch(s, action);
                tasks.add(SignedIn.await(() -> shadowOf(activity).getNextStartedActivity()).getStringExtra("task"));
            }
            // The order of the tasks follows the order of the intent elements in the XML.
            assertEquals(java.util.List.of("messages", "schedule", "observations", "exams"), tasks);
        }
    }

    @Test
    public void lockedAppOpensOnlyWithTheAccountPassword() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // Setting "true" at keys[12] turns on the lock this test exercises.
            s.repo.putUserData(s.repo.keys[12], "true", s.account);
            MainActivity activity = launch(s, Intent.ACTION_MAIN);
            Dialog sheet = SignedIn.await(ShadowDialog::getLatestDialog);
            EditText input = sheet.findViewById(R.id.subjectWriter);
            // This input differs from the password only in case, so the rejection shows the
            // comparison is case-sensitive.
            input.setText("teacher-2026");
            sheet.findViewById(R.id.buttonDone).performClick();
            assertEquals(activity.getString(R.string.wilma_authenticate_password_error), input.getError().toString());
            // A wrong password starts nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());

            input.setText("Teacher-2026");
            sheet.findViewById(R.id.buttonDone).performClick();
            // A correct password's start of the main screen is posted, so the looper is drained
            // before reading it.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void lockAskedWhenTheScreenTurnsOpensWithThePassword() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.repo.putUserData(s.repo.keys[12], "true", s.account);
            MessagesOnServer.online(s);
            org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
            // The lock sheet is awaited before the rotation, so the recreate happens while it is
            // shown.
            SignedIn.await(ShadowDialog::getLatestDialog);
            screen.recreate();
            MainActivity activity = screen.get();
            // After recreate, exactly one fragment must be shown, and it must be the
            // AuthenticateDialog; this proves the sheet was restored rather than stacked twice.
            app.messages2.AuthenticateDialog lock = SignedIn.await(() -> {
                java.util.List<androidx.fragment.app.Fragment> shown = activity.getSupportFragmentManager().getFragments();
                return shown.size() == 1 && shown.get(0) instanceof app.messages2.AuthenticateDialog ? (app.messages2.AuthenticateDialog) shown.get(0) : null;
            });
            ((EditText) lock.getDialog().findViewById(R.id.subjectWriter)).setText("Teacher-2026");
            lock.getDialog().findViewById(R.id.buttonDone).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(WilmaClient.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cancellingTheLockClosesTheApp() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.repo.putUserData(s.repo.keys[12], "true", s.account);
            MainActivity activity = launch(s, Intent.ACTION_MAIN);
            Dialog sheet = SignedIn.await(ShadowDialog::getLatestDialog);
            // Closing the lock finishes the gate without starting anything.
            sheet.findViewById(R.id.buttonClose).performClick();
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void failedServerAddressCheckOffersSkip() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // An account on a moved school host: the server list (the backend, left at its
            // default address, unreachable here) can't be fetched.
            s.repo.putUserData(s.repo.keys[9], "https://oldschool.inschool.fi/", s.account);
            MainActivity activity = launch(Intent.ACTION_MAIN);
            // Waits for the sheet whose Done button reads try_again, which marks the failed check.
            Dialog sheet = SignedIn.await(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(R.id.buttonDone) != null
                        && ((Button) d.findViewById(R.id.buttonDone)).getText().toString().equals(activity.getString(R.string.try_again)) ? d : null;
            });
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The close button skips the check, and the gate goes on to the main screen.
            sheet.findViewById(R.id.buttonClose).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void restartThroughTheSplashScreenComesBackThroughTheGate() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            // SplashScreen forwards straight to the gate and finishes itself.
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                    new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)).setup().get();
            Intent gate = shadowOf(splash).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), gate.getComponent().getClassName());
            assertTrue(splash.isFinishing());
            // Messages are served only now, before the gate runs, since the splash screen makes no
            // requests.
            MessagesOnServer.online(s);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, gate).setup().get();
            Intent next = SignedIn.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(WilmaClient.class.getName(), next.getComponent().getClassName());
        }
    }
}
