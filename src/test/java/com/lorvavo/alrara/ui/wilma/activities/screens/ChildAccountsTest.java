/*
 * Robolectric tests of the child-account screens against the backend, run as a signed-in guardian.
 * A child is first made through the API client, then checked in three places: the list adapter,
 * the local ChildAccountDao and the server. createChild and serverChildren pass a Recorder as the
 * listener and wait until its result field is filled. click finds a view by its exact text with
 * clickable and find, and flushes the main looper before and after the tap. A delete the server
 * refuses must leave the child in all three places, and a stored "childTour" flag makes the intro
 * finish straight into the list.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.ChildAccount;
import app.model2.Role;
import app.storage.ChildAccountDao;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testing.AppRunner;
import testing.SignedIn;

/** Job 60: from account settings, the child accounts intro, then the guardian's child accounts, and deleting one. */
@RunWith(AppRunner.class)
public class ChildAccountsTest {

    @Test
    public void guardianOpensChildAccountsFromAccountSettingsAndDeletesOne() throws Exception {
        // SignedIn is AutoCloseable here, so the session ends even when an assertion throws
        // partway through.
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccount child = createChild(s);
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            // Preference rows are found by the same string resources the screen shows, so the
            // label text never has to be copied into the test.
            click(settings, settings.getString(R.string.pref_accountsettings));
            click(settings, settings.getString(R.string.account_settings_fragment_children));
            // Robolectric only records started activities and does not launch them, so each next
            // screen is built by hand from the recorded intent.
            Intent intro = shadowOf(settings).getNextStartedActivity();
            ChildAccountExplain explain = Robolectric.buildActivity(ChildAccountExplain.class, intro).setup().get();
            // Next is tapped three times before Done is looked for; if Done is not visible by
            // then, click fails with "no view shows Done".
            for (int i = 0; i < 3; i++) click(explain, "Next");
            click(explain, "Done");
            assertTrue(explain.isFinishing());
            // Finishing the intro must also start the list screen, which is checked by the class
            // name in the intent's component.
            Intent next = shadowOf(explain).getNextStartedActivity();
            assertEquals(ChildAccounts.class.getName(), next.getComponent().getClassName());
            ChildAccounts list = Robolectric.buildActivity(ChildAccounts.class, next).setup().get();
            // The lambda gives null until the fab is enabled, which marks the end of the list's
            // first load.
            SignedIn.await(() -> list.findViewById(R.id.fab).isEnabled() ? true : null);
            click(list, child.getChildUsername()); // the row shows the stand-in's account
            // Tapping the row starts its control screen for a result, and the intent carries the
            // ChildAccount as the Serializable "childaccount" extra, compared here by username.
            Intent control = shadowOf(list).getNextStartedActivityForResult().intent;
            assertEquals(child.getChildUsername(), ((ChildAccount) control.getSerializableExtra("childaccount")).getChildUsername());

            // Delete asks for confirmation first, and buttonDone in that dialog is what sends the
            // request.
            list.findViewById(R.id.deleteChildAccount).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(R.id.buttonDone).performClick();
            RecyclerView rows = list.findViewById(R.id.childaccountsView);
            // The delete finishes asynchronously, so the adapter count is polled until it reaches
            // zero before the empty view is checked.
            SignedIn.await(() -> rows.getAdapter().getItemCount() == 0 ? true : null);
            assertEquals(View.VISIBLE, list.findViewById(R.id.no_child_accounts).getVisibility());
            // Both the local store and the server must be empty, so a delete that reaches only one
            // of them fails here.
            assertTrue(new ChildAccountDao(list).getAccounts(s.account).isEmpty());
            assertTrue(serverChildren(s).isEmpty());
        }
    }

    @Test
    public void aDeleteTheBackendRefusesKeepsTheChild() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            ChildAccount child = createChild(s);
            // The list is opened directly, without the intro, because only the delete path matters
            // in this test.
            ChildAccounts list = Robolectric.buildActivity(ChildAccounts.class).setup().get();
            SignedIn.await(() -> list.findViewById(R.id.fab).isEnabled() ? true : null);
            // This is set after the list has loaded, so only the delete, and not the first load,
            // runs with the changed password.
            s.repo.setPassword("Not-The-Password", s.account); // the parent password the delete is signed with
            list.findViewById(R.id.deleteChildAccount).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonDone).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            // Dialogs are compared by identity, so any dialog shown after the confirmation sheet
            // ends the wait.
            SignedIn.await(() -> ShadowDialog.getLatestDialog() != sheet ? true : null); // the retry dialog
            // After the refusal the child must still be in the adapter, in the DAO and on the
            // server.
            assertEquals(1, ((RecyclerView) list.findViewById(R.id.childaccountsView)).getAdapter().getItemCount());
            assertEquals(1, new ChildAccountDao(list).getAccounts(s.account).size());
            assertEquals(child.getChildUsername(), s.server.childAccount(child.getChildUsername()).get("childUsername").getAsString());
        }
    }

    @Test
    public void theIntroIsSkippedOnceDone() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            s.useBackend();
            // commit writes synchronously, so the flag is already stored when the intro's onCreate
            // reads it below.
            WilmaClient2.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit().putBoolean("childTour", true).commit();
            ChildAccountExplain explain = Robolectric.buildActivity(ChildAccountExplain.class).setup().get();
            // With the flag set, the intro finishes at once and forwards to the list, with no page
            // shown.
            assertTrue(explain.isFinishing());
            assertEquals(ChildAccounts.class.getName(), shadowOf(explain).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** A child account for the guardian's child role, made on the stand-in the way AddChildSlide asks for it. */
    public static ChildAccount createChild(SignedIn s) {
        // Of the repository's roles, the last one whose form key differs from
        // getCurrentUserValue(3) is kept; if none differs, role stays null and is passed on as it
        // is.
        Role role = null;
        for (Role r : s.repo.getRoles()) if (!r.getFormKey().equals(s.repo.getCurrentUserValue(3))) role = r;
        Recorder r = new Recorder();
        s.repo.getApiClient().createChildAccount(r, s.base, s.account, role, "Kid-2026");
        // onChildAccountCreated stores the child in result, so the value await returns is cast to
        // ChildAccount.
        return (ChildAccount) SignedIn.await(() -> r.result);
    }

    /** The guardian's child accounts as the stand-in lists them. */
    @SuppressWarnings("unchecked")
    public static List<ChildAccount> serverChildren(SignedIn s) {
        Recorder r = new Recorder();
        s.repo.getApiClient().getChildAccounts(r, s.base, s.account);
        // onChildAccountsLoaded stores the list; an empty list is still non-null, so await returns
        // it rather than waiting for more.
        return (List<ChildAccount>) SignedIn.await(() -> r.result);
    }

    /** Keeps what a child-account call answered (an error fails the test). */
    public static class Recorder implements WilmaClient2.ChildKeysListener {
        /**
         * Holds whatever the last callback stored; it starts null, which is what await waits on,
         * and onChildForwarded stores an Integer code instead of a child.
         */
        public Object result;
        /**
         * Any error becomes an AssertionError whose message carries the HTTP code and the error
         * map.
         */
        @Override public void onError(HashMap<String, String> errors, int code) { throw new AssertionError(code + " " + errors); }
        @Override public void onChildAccountsLoaded(List<ChildAccount> children, int code) { result = children; }
        @Override public void onChildAccountCreated(ChildAccount child, String password, int code) { result = child; }
        @Override public void onChildAccount(ChildAccount child, int code) { result = child; }
        @Override public void onPermissionsChanged(ChildAccount child, int code) { result = child; }
        @Override public void onChildForwarded(int code) { result = code; }
    }

    /** Clicks the view showing text: the nearest clickable view holding it, or its list row. */
    public static void click(Activity activity, String text) {
        // Idling first lets posted layout and fragment work finish before the search; idling
        // afterwards runs the work the click posted, such as starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
        View v = clickable(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows " + text);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root that a tap on text reaches (the text's nearest clickable holder or its list row), or null. */
    public static View clickable(View root, String text) {
        // Climbs parents until one is clickable, but stops at a direct child of a RecyclerView
        // (the row) or at the root. For a TextView inside a row layout, the loop moves to the row
        // and stops there because the row's parent is the RecyclerView.
        View v = find(root, text);
        while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    static View find(View v, String text) {
        // A view that is not visible is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The text must match exactly through contentEquals, so "Next" does not match "Next page".
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // The search is depth-first in child order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
