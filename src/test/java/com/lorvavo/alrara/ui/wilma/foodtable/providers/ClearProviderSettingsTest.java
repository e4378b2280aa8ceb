/*
 * Seeds a saved provider in the user's key values, opens the provider picker from
 * PreferencesActivity, chooses the first row and confirms. The picker must start
 * ClearProviderSettings. Once built, that activity empties both stored values and the provider
 * key, broadcasts the provider-changed action and finishes at once.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import androidx.appcompat.app.AlertDialog;
import app.chat.FoodJobs;
import app.chat.ProviderPickerTest;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/** Job 55: the picker's "None" row clears the stored provider and tells the food tab. */
@RunWith(AppRunner.class)
public class ClearProviderSettingsTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void noneClearsTheSavedAmicaRestaurant() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            // Index 21 gets the provider type that the comment below calls 4, and index 22 gets a
            // restaurant as JSON, so the picker opens with a saved choice.
            s.repo.setKeyValueByIndex(21, "4");
            s.repo.setKeyValueByIndex(22, "{\"Restaurant\":{\"Id\":3101,\"Name\":\"Central school\"}}");
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            AlertDialog picker = ProviderPickerTest.openPicker(settings);
            ListView list = picker.getListView();
            // the saved provider type 4 (Amica) is preselected on its fixed row
            assertTrue(((RadioButton) list.getAdapter().getView(3, null, list).findViewById(R.id.radioButton2)).isChecked());
            // Row 0 is the row that clears the provider; clicking it only selects, and the
            // positive button confirms.
            list.getAdapter().getView(0, null, list).performClick();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the confirm handler's posted work start the next activity before the
            // recorded intent is read.
            ShadowLooper.idleMainLooper();
            Intent clear = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals(ClearProviderSettings.class.getName(), clear.getComponent().getClassName());

            ClearProviderSettings activity = Robolectric.buildActivity(ClearProviderSettings.class, clear).setup().get();
            // The activity does its work during setup and finishes without showing anything.
            assertTrue(activity.isFinishing());
            assertEquals("", s.repo.getCurrentUserValue(21));
            assertEquals("", s.repo.getCurrentUserValue(22));
            assertEquals("", s.repo.getCurrentUserString(AuthenticatorService.foodAromiProviderKey));
            List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Only the latest broadcast is checked, because earlier ones may have come from other
            // parts of the run.
            assertEquals("com.example.alrara.FOODPROVIDER_CHANGED", sent.get(sent.size() - 1).getAction());
        }
    }
}
