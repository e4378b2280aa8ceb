/*
 * Drives course trays through the drawer. openTray selects the drawer item, waits for the tray
 * list, checks the first tray's name and taps its card. It then builds CourseTrayViewer from the
 * Intent the main screen recorded, because Robolectric records started activities instead of
 * launching them. The viewer shows groups whose nested RecyclerViews hold items. Tapping an item
 * opens CourseTrayItemDialog, located through dialogOf, whose select button sends the pick to the
 * server. One test picks a course and waits for the reloaded tray; the other fills the group
 * through the API first, so the next pick is refused.
 */
package app.messages2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.viewers.CourseTrayViewer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testing.AppRunner;
import testing.SignedIn;

/** Job 41: course trays (drawer "Course tray"), one tray, an item's details and seats, selecting it. */
@RunWith(AppRunner.class)
public class CourseTrayJobTest {

    static CourseTrayViewer openTray(WilmaClient main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_course_tray, 0);
        // The list view may be null until the fragment's view exists, and empty until trays load;
        // the poll returns it only once both hold.
        RecyclerView trays = SignedIn.await(() -> {
            RecyclerView list = main.findViewById(R.id.wilmaObservationsView);
            return list != null && list.getChildCount() > 0 ? list : null;
        });
        assertEquals("Optional subjects 2027", ((TextView) trays.getChildAt(0).findViewById(R.id.trayName)).getText().toString());
        trays.getChildAt(0).findViewById(R.id.rootCard).performClick();
        // getNextStartedActivity removes the recorded Intent, so it must be read once, right after
        // the card click that started the viewer.
        Intent opened = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CourseTrayViewer.class, opened).setup().get();
    }

    @Test
    public void openATrayAndSelectACourse() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            CourseTrayViewer viewer = openTray(Robolectric.buildActivity(WilmaClient.class).setup().get());
            // Groups load asynchronously after setup, so the viewer's list is polled until its
            // first group row exists.
            RecyclerView groups = SignedIn.await(() -> {
                RecyclerView list = viewer.findViewById(R.id.scheduleView);
                return list.getChildCount() > 0 ? list : null;
            });
            assertEquals("Optional subjects 2027", viewer.getTitle().toString());
            assertEquals("Choose at most two.", ((TextView) viewer.findViewById(R.id.desc)).getText().toString());
            assertEquals("Arts and skills", ((TextView) groups.getChildAt(0).findViewById(R.id.trayGroupName)).getText().toString());
            RecyclerView items = groups.getChildAt(0).findViewById(R.id.trayItems);
            // The first group holds three items, and both tests act on the second row, index 1.
            assertEquals(3, items.getAdapter().getItemCount());

            items.getChildAt(1).findViewById(R.id.trayItemButton).performClick();
            // Waits until the dialog exists, has a Dialog and shows a non-empty selection count.
            // That count shows the item's details have loaded, so reading the sheet earlier would
            // find empty fields.
            View sheet = SignedIn.await(() -> {
                CourseTrayItemDialog d = dialogOf(viewer);
                return d != null && d.getDialog() != null && ((TextView) d.getDialog().findViewById(R.id.courseSelectCount)).length() > 0 ? d.getDialog().findViewById(R.id.bgroot) : null;
            });
            assertEquals("WOOD8", ((TextView) sheet.findViewById(R.id.trayItemName)).getText().toString());
            RecyclerView details = sheet.findViewById(R.id.detailsList);
            // Before any selection this item has one detail row and the "none" info text.
            assertEquals(1, details.getAdapter().getItemCount());
            assertEquals(viewer.getString(R.string.course_tray_item_info_none), ((TextView) sheet.findViewById(R.id.courseSelectCount)).getText().toString());

            sheet.findViewById(R.id.buttonSelect).performClick();
            // The success panel appears only after the server answers, and its title then reads
            // the selected string.
            SignedIn.await(() -> sheet.findViewById(R.id.selectSuccess).getVisibility() == View.VISIBLE ? true : null);
            assertEquals(viewer.getString(R.string.wilma_course_tray_selected), ((TextView) sheet.findViewById(R.id.select_title)).getText().toString());
            // the tray reloads from the server with the item picked (a picked item's label starts with a space)
            SignedIn.await(() -> {
                // The row is looked up again on each poll, because the reload replaces the list's
                // child views.
                RecyclerView row = ((RecyclerView) viewer.findViewById(R.id.scheduleView)).getChildAt(0).findViewById(R.id.trayItems);
                return row.getChildCount() > 1 && ((TextView) row.getChildAt(1).findViewById(R.id.trayItemButton)).getText().toString().equals(" WOOD8") ? row : null;
            });
        }
    }

    /**
     * Returns the first CourseTrayItemDialog in the viewer's support fragment manager, or null
     * while none has been added yet; callers poll it through await.
     */
    static CourseTrayItemDialog dialogOf(CourseTrayViewer viewer) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) if (f instanceof CourseTrayItemDialog) return (CourseTrayItemDialog) f;
        return null;
    }

    @Test
    public void aThirdPickInAGroupOfTwoIsRefusedAndTheDialogSaysWhy() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            app.model2.ChildProfile me = s.repo.getMergedCurrentProfile();
            // A one-element array lets the anonymous callback count results. Only onSelectResult
            // increments it, so any other outcome leaves it below 2 and the later await times out.
            int[] picked = {0};
            // Selects items t1-1 and t1-3 directly through the API before the screen opens, so the
            // group already holds two picks when the test taps the second row.
            for (String id : new String[]{"t1-1", "t1-3"}) {
                s.repo.getApiClient().selectTrayItem(new app.wilma.WilmaClient2.LoginCallback() {
                    @Override public void onError(java.util.HashMap<String, String> errors, int code) { }
                    @Override public void onCourseTraySelected(coursetray.CourseTray tray, int code) { }
                    @Override public void onPairsLoaded(java.util.List<app.model3.Pair> pairs, int code) { }
                    @Override public void onDetailsLoaded(java.util.List<traydetail.TrayDetail> details, String html, int code) { }
                    @Override public void onSelectionCount(boolean ok, int count, String message) { }
                    @Override public void onSelectResult(boolean ok, int students, String id) { picked[0]++; }
                }, me.getWilmaServerUrl(), me.getCookies(), me.toFormRole(), new coursetray.TrayItem(id, id, "", "#000000", false));
            }
            // Both requests answer on callbacks, so the viewer is opened only after both have
            // reported.
            SignedIn.await(() -> picked[0] == 2 ? true : null);
            CourseTrayViewer viewer = openTray(Robolectric.buildActivity(WilmaClient.class).setup().get());
            RecyclerView items = SignedIn.await(() -> {
                RecyclerView list = viewer.findViewById(R.id.scheduleView);
                return list.getChildCount() > 0 ? (RecyclerView) list.getChildAt(0).findViewById(R.id.trayItems) : null;
            });
            items.getChildAt(1).findViewById(R.id.trayItemButton).performClick();
            View sheet = SignedIn.await(() -> {
                CourseTrayItemDialog d = dialogOf(viewer);
                return d != null && d.getDialog() != null && ((TextView) d.getDialog().findViewById(R.id.courseSelectCount)).length() > 0 ? d.getDialog().findViewById(R.id.bgroot) : null;
            });
            sheet.findViewById(R.id.buttonSelect).performClick();
            // A refusal switches the sheet to its error screen. The explanation must mention the
            // group's limit.
            TextView why = SignedIn.await(() -> sheet.findViewById(R.id.errorScreen).getVisibility() == View.VISIBLE ? (TextView) sheet.findViewById(R.id.excactlyHappened) : null);
            assertTrue(why.getText().toString(), why.getText().toString().contains("At most 2"));
        }
    }
}
