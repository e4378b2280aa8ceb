package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.chat.FoodJobs;
import app.chat.ProviderPickerTest;
import app.foodtable.ui.FoodTableFragment;
import app.menu3.Restaurant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities.MenuItemActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.MenuProviderRoutes;
import testing.AppRunner;
import testing.SignedIn;

/** Job 51: Aroma/Aromi: from the picker, a restaurant of the listed provider, its week, a rating shown again, a like, the rating deleted. */
@RunWith(AppRunner.class)
public class AromaJobTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void picksARestaurantOfTheListedProviderAndRatesAMeal() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            AlertDialog picker = ProviderPickerTest.openPicker(settings);
            ListView list = picker.getListView();
            list.getAdapter().getView(4, null, list).performClick();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "North school");
            setup.findViewById(R.id.fab).performClick();
            assertEquals("2", s.repo.getCurrentUserValue(21));

            Restaurant provider = new Gson().fromJson(s.repo.getCurrentUserString(AuthenticatorService.foodAromiProviderKey), Restaurant.class);
            AppCompatActivity home = FoodJobs.host(FoodTableFragment.newInstance(provider.getAromi()).setListener(position -> { }));
            String dish = FoodJobs.tapAnyDish(home.findViewById(android.R.id.content));
            Intent open = Shadows.shadowOf(home).getNextStartedActivity();
            MenuItemActivity item = Robolectric.buildActivity(MenuItemActivity.class, open).setup().get();
            ((RatingBar) item.findViewById(R.id.ratingBar4)).setRating(5);
            AddRatingActivity add = Robolectric.buildActivity(AddRatingActivity.class, Shadows.shadowOf(item).getNextStartedActivity()).setup().get();
            ((EditText) add.findViewById(R.id.content_et)).setText("Tasty");
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
            JsonObject rating = MenuProviderRoutes.ratings(s.server).get(0);
            assertEquals("school|school-2", rating.get("pathToTable").getAsString()); // the store's restaurant of the menu rated
            assertEquals(5, rating.get("ratingStars").getAsInt());

            FoodJobs.likeAnotherAndDeleteOwn(s, () -> {
                AppCompatActivity again = FoodJobs.host(FoodTableFragment.newInstance(provider.getAromi()).setListener(position -> { }));
                FoodJobs.tapRow(again.findViewById(android.R.id.content), dish);
                return Robolectric.buildActivity(MenuItemActivity.class, Shadows.shadowOf(again).getNextStartedActivity()).setup().get();
            }, "Tasty");
        }
    }
}
