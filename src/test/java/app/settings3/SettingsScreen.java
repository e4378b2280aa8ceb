/*
 * Opens PreferencesActivity and acts on its preference rows as a user would. page returns the
 * fragment now in R.id.content after draining the main looper, and row lays the list out so the
 * wanted row has a view. tap clicks that view and drains the looper again, so fragment
 * transactions and click handlers have run before the caller asserts.
 */
package app.settings3;

import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen as the user opens it from the menu, and taps on its rows (for the settings job tests). */
final class SettingsScreen {
    private SettingsScreen() { }

    static PreferencesActivity open() {
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    /** The page now shown in the settings screen. */
    static PreferenceFragmentCompat page(PreferencesActivity activity) {
        // Fragment transactions committed by an earlier tap run on the main looper; without
        // idling, findFragmentById could still return the previous page.
        ShadowLooper.idleMainLooper();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The cast fails with a ClassCastException if the content area holds a fragment that is
        // not a preference page.
        return (PreferenceFragmentCompat) page;
    }

    /** The row of the preference with this key in the shown page, laid out on screen. */
    static View row(PreferencesActivity activity, String key) {
        PreferenceFragmentCompat page = page(activity);
        RecyclerView list = page.getListView();
        // The preference adapter reports a negative position when the key has no row in the list,
        // for example a preference that is not visible.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        if (position < 0) throw new AssertionError("no visible row " + key);
        list.scrollToPosition(position);
        // Under Robolectric the list may never have been laid out, and
        // findViewHolderForAdapterPosition only returns bound, laid-out rows, so it is measured
        // and laid out at a fixed 480 by 800 after scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row of this key in the shown page. */
    static void tap(PreferencesActivity activity, String key) {
        row(activity, key).performClick();
        // Idling after the click lets any fragment change or activity start it posted take place
        // before the caller looks.
        ShadowLooper.idleMainLooper();
    }
}
