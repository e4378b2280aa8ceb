/*
 * Robolectric tests of the order screens: home tabs and statistics tabs are stored per user as a
 * JSON array under AuthenticatorService keys, and the message viewer stores a picked colour. list
 * lays out tabsView so rows exist to read and drag. drag imitates ItemTouchHelper with one onMove
 * followed by clearView. types parses the stored JSON and lists each entry's tabType in order, so
 * orders compare as strings such as "[1, 2, 0, 4, 3, 5, 6]".
 */
package com.lorvavo.alrara.ui.wilma.activities.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.messages.CustomizeMessageViewerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import testing.AppRunner;
import testing.SignedIn;

/** Job 77: the home tabs and statistics tabs reordered and switched; the message viewer's colours picked. */
@RunWith(AppRunner.class)
public class TabOrderJobTest {

    private static RecyclerView list(android.app.Activity a) {
        RecyclerView list = a.findViewById(R.id.tabsView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tabName)).getText().toString();
    }

    /** A drag of one row onto another as ItemTouchHelper reports it: the moves, then the drop. */
    private static void drag(androidx.recyclerview.widget.ItemTouchHelper.SimpleCallback callback, RecyclerView list, int from, int to) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so list
        // must have run before a drag.
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(from);
        // Only one onMove is sent, so a drag across several rows arrives as a single jump from
        // `from` to `to`.
        callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(to));
        callback.clearView(list, dragged);
    }

    @Test
    public void homeTabsAreSwitchedReorderedAndReset() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            HomepageOrderActivity home = Robolectric.buildActivity(HomepageOrderActivity.class).setup().get();
            RecyclerView tabs = list(home);
            // Before any change, row 1 shows Messages.
            assertEquals("Messages", name(tabs, 1));
            // The starting order, seen again after the reset, is [0, 1, 2, 4, 3, 5, 6], so row 4
            // holds tabType 3, the entry the contains check below expects to be enabled.
            tabs.getChildAt(4).findViewById(R.id.enableSwitch).performClick(); // exams on
            // Moving row 0 to row 2 takes 0 out of [0, 1, 2, 4, 3, 5, 6] and inserts it at index
            // 2, giving [1, 2, 0, 4, 3, 5, 6].
            drag(home.dragCallback, tabs, 0, 2);

            // The rows are laid out again so the new order can be read.
            tabs = list(home);
            assertEquals("Messages", name(tabs, 0));
            // The first argument is the assertion message, so a failure prints the raw stored
            // string.
            assertEquals(s.repo.getCurrentUserString(AuthenticatorService.custHomepageTabsKey), "[1, 2, 0, 4, 3, 5, 6]", types(s, AuthenticatorService.custHomepageTabsKey));
            // The match is on raw JSON text, so it depends on the field order tabType, tabIcon,
            // enabled and on the icon being stored as the drawable's resource id.
            assertTrue(s.repo.getCurrentUserString(AuthenticatorService.custHomepageTabsKey).contains("{\"tabType\":3,\"tabIcon\":" + R.drawable.ic_exams + ",\"enabled\":true"));

            home.findViewById(R.id.fab2).performClick();
            // fab2 restores the starting order of the types.
            assertEquals("[0, 1, 2, 4, 3, 5, 6]", types(s, AuthenticatorService.custHomepageTabsKey));
        }
    }

    private static String types(SignedIn s, String key) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        com.google.gson.JsonParser.parseString(s.repo.getCurrentUserString(key)).getAsJsonArray().forEach(t -> out.add(t.getAsJsonObject().get("tabType").getAsInt()));
        return out.toString();
    }

    @Test
    public void statisticsTabsKeepTheDraggedOrder() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            StatsOrderActivity stats = Robolectric.buildActivity(StatsOrderActivity.class).setup().get();
            // Moving row 3 to row 0 turns [0, 1, 2, 3] into [3, 0, 1, 2].
            drag(stats.dragCallback, list(stats), 3, 0);
            assertEquals("[3, 0, 1, 2]", types(s, AuthenticatorService.statsTabsKey));
        }
    }

    @Test
    public void theChosenToggleColourIsStoredAndResetClearsIt() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            CustomizeMessageViewerActivity viewer = Robolectric.buildActivity(CustomizeMessageViewerActivity.class).setup().get();
            viewer.findViewById(R.id.button_toggle).performClick();
            // The picker is the first child of the dialog's content view, and the test relies on
            // the fixed child positions inside it.
            ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            ((SeekBar) picker.getChildAt(1)).setProgress(255);
            ((SeekBar) picker.getChildAt(2)).setProgress(128);
            ((SeekBar) picker.getChildAt(3)).setProgress(0);
            // Child 5 confirms the colour. The three bars set to 255, 128 and 0 are FF, 80 and 00
            // in hex, which gives the stored "#FF8000".
            picker.getChildAt(5).performClick();
            assertEquals("#FF8000", s.repo.getCurrentUserValue(15));

            // The reset menu item is sent straight to onOptionsItemSelected, without a menu being
            // shown.
            viewer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.reset_cust));
            // Reset stores an empty string and closes the screen.
            assertEquals("", s.repo.getCurrentUserValue(15));
            assertTrue(viewer.isFinishing());
        }
    }
}
