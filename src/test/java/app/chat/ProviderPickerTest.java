/*
 * Opens the food provider picker from the settings screen and checks its rows, the set-up screen
 * that a chosen backend venue starts, and what happens when the backend can't be reached.
 * openPicker walks the preference screens by key and waits until the latest dialog is a showing
 * AlertDialog. rows reads the provider name from each adapter row. FoodJobs reuses openPicker for
 * its own provider set-up.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.AromaV2SetupActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;
import testing.AppRunner;
import testing.SignedIn;

/** Job 49: settings, food menu, "food provider": the picker lists the fixed and the backend's providers. */
@RunWith(AppRunner.class)
public class ProviderPickerTest {

    /** Opens settings → food menu → food provider and returns the picker once it shows. */
    public static AlertDialog openPicker(PreferencesActivity activity) {
        // The root preference fragment sits in R.id.content; after foodmenu is clicked and the
        // looper idled, that container holds the food menu fragment, so it is looked up again
        // below.
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        root.findPreference("foodmenu").performClick();
        ShadowLooper.idleMainLooper();
        Fragment food = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ((PreferenceFragmentCompat) food).findPreference("foodprovider").performClick();
        // Returns once the latest dialog is a showing AlertDialog; null keeps the wait going.
        return SignedIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
    }

    static List<String> rows(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter with no recycled view, so the names come
            // from the adapter's data rather than from what is on screen.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.providerName)).getText().toString());
        }
        return out;
    }

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void picksAnAromaV2VenueOfTheBackendList() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            FoodJobs.pointAtStandIn(s);
            PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            AlertDialog dialog = openPicker(activity);
            List<String> rows = rows(dialog);
            // Row index 5, picked below, is "Sports centre (Aroma v2)" in this list.
            assertEquals(List.of("None", "Aivomenu", "Jamix", "Amica", "School kitchen (Aromi)", "Sports centre (Aroma v2)", "Town canteen"), rows);
            ListView list = dialog.getListView();
            list.getAdapter().getView(5, null, list).performClick();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(AromaV2SetupActivity.class.getName(), next.getComponent().getClassName());
            // The picked venue reaches the set-up screen as a serializable extra, and its id is
            // checked.
            assertEquals("3", ((app.menu4.Venue) next.getSerializableExtra("dfjProvider")).getId());
        }
    }

    @Test
    public void anUnreachableBackendShowsAnErrorAndOpensNothing() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            FoodJobs.pointAtStandIn(s);
            PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            // Stopping the server after the settings screen is built but before the picker opens
            // makes the picker's request fail.
            s.server.stop();
            AlertDialog dialog = openPicker(activity);
            assertEquals(null, dialog.getListView()); // a message, not the provider list
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Confirming the message dialog must start no activity.
            assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
        }
    }
}
