/*
 * Signs a guardian in against the backend and creates a child account with the ChildAccountsTest
 * helpers. It then opens ChildControlActivity by tapping the child's row in ChildAccounts, as a
 * user would, and toggles permission switches through the fab's edit-then-save cycle. The first
 * test checks that turning observations off reaches both the server and the local ChildAccountDao,
 * while schedule stays on. The second spoils the stored password so the backend refuses the save.
 * It then checks that the edits stay on screen for another try, the result stays cancelled and the
 * server still has groups on.
 */
package com.lorvavo.alrara.ui.activities;

import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.click;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.createChild;
import static com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccountsTest.serverChildren;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import app.model2.ChildAccount;
import app.storage.ChildAccountDao;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.ChildAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testing.AppRunner;
import testing.SignedIn;

/** Job 62: a guardian turns off what a child account may see; the backend keeps it. */
@RunWith(AppRunner.class)
public class ChildControlTest {

    @Test
    public void guardianTurnsOffObservationsForTheChild() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccount child = createChild(s);
            ChildControlActivity control = open(child);
            Switch observations = control.findViewById(R.id.observations);
            // The screen opens read-only: the switch shows the current permission but is disabled
            // until the fab starts editing.
            assertTrue(observations.isChecked());
            assertFalse(observations.isEnabled());

            control.findViewById(R.id.fab).performClick(); // edit
            observations.performClick();
            control.findViewById(R.id.fab).performClick(); // save
            // RESULT_OK is set only after the save finishes, so the result code is polled.
            SignedIn.await(() -> shadowOf(control).getResultCode() == Activity.RESULT_OK ? true : null);
            assertFalse(observations.isChecked());
            // serverChildren reads the child list back from the server. Only observations changed,
            // so schedule must still be on.
            assertFalse(serverChildren(s).get(0).getChildPermissions().isObservations());
            assertTrue(serverChildren(s).get(0).getChildPermissions().isSchedule());
            // The local copy of the child account must match the server after the save.
            assertFalse(new ChildAccountDao(control).getAccounts(s.account).get(0).getChildPermissions().isObservations());
        }
    }

    @Test
    public void aSaveTheBackendRefusesKeepsTheEditsToSaveAgain() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccount child = createChild(s);
            ChildControlActivity control = open(child);
            // With the stored password changed, the backend refuses the save that follows.
            s.repo.setPassword("Not-The-Password", s.account);
            Switch groups = control.findViewById(R.id.groups);
            Switch homeworks = control.findViewById(R.id.homeworks);
            control.findViewById(R.id.fab).performClick();
            groups.performClick(); // homework follows groups
            // Turning groups off also turns homeworks off on screen, before anything is saved.
            assertFalse(homeworks.isChecked());
            control.findViewById(R.id.fab).performClick();
            // The fab is enabled again once the refused save has come back.
            SignedIn.await(() -> control.findViewById(R.id.fab).isEnabled() ? true : null);
            assertTrue(groups.isEnabled()); // editing again
            assertFalse(groups.isChecked());
            // No result was set, so the activity keeps RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(control).getResultCode());
            // The server's JSON for the child still has groups on, so nothing of the failed save
            // was stored.
            assertTrue(s.server.childAccount(child.getChildUsername()).getAsJsonObject("childPermissions").get("groups").getAsBoolean());
        }
    }

    /** The child's row in the child accounts list, tapped. */
    static ChildControlActivity open(ChildAccount child) {
        // Opens the child list, waits for it to load, taps the child's row and builds
        // ChildControlActivity from the intent that tap started for a result.
        ChildAccounts list = Robolectric.buildActivity(ChildAccounts.class).setup().get();
        // The list's fab becomes enabled once the list has loaded, so rows can be tapped after
        // this.
        SignedIn.await(() -> list.findViewById(R.id.fab).isEnabled() ? true : null);
        click(list, child.getChildUsername());
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChildControlActivity.class, intent).setup().get();
    }
}
