package com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import alrara.foodtable.FoodTableFragment;
import app.chat.FoodJobs;
import app.chat.ProviderPickerTest;
import app.menu4.DailyMenu;
import app.menu4.Venue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.AromaV2SetupActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.MenuItemActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.MenuProviderRoutes;
import testing.AppRunner;
import testing.SignedIn;

/** Job 54: a DFJ "aromav2" venue from the picker: one of its restaurants, its week, a rating, a like, the rating deleted; the weeks' order. */
@RunWith(AppRunner.class)
public class DfjJobTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void picksAnAromaV2RestaurantAndRatesAMeal() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            AlertDialog picker = ProviderPickerTest.openPicker(settings);
            ListView list = picker.getListView();
            list.getAdapter().getView(5, null, list).performClick();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            AromaV2SetupActivity setup = Robolectric.buildActivity(AromaV2SetupActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Sports hall cafe");
            setup.findViewById(R.id.fab).performClick();
            assertEquals("5", s.repo.getCurrentUserValue(21));

            Venue venue = new Gson().fromJson(s.repo.getCurrentUserValue(22), Venue.class);
            AppCompatActivity home = FoodJobs.host(FoodTableFragment.newInstance(venue).setScrollListener(position -> { }));
            String dish = FoodJobs.tapAnyDish(home.findViewById(android.R.id.content));
            MenuItemActivity item = Robolectric.buildActivity(MenuItemActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
            ((RatingBar) item.findViewById(R.id.ratingBar4)).setRating(2);
            AddRatingActivity add = Robolectric.buildActivity(AddRatingActivity.class, Shadows.shadowOf(item).getNextStartedActivity()).setup().get();
            ((EditText) add.findViewById(R.id.content_et)).setText("Cold");
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
            JsonObject rating = MenuProviderRoutes.ratings(s.server).get(0);
            assertEquals(s.base + "/dfj/aromav2-sports|aromav2-sports-2", rating.get("pathToTable").getAsString());
            assertEquals(2, rating.get("ratingStars").getAsInt());

            FoodJobs.likeAnotherAndDeleteOwn(s, () -> {
                AppCompatActivity again = FoodJobs.host(FoodTableFragment.newInstance(venue).setScrollListener(position -> { }));
                FoodJobs.tapRow(again.findViewById(android.R.id.content), dish);
                return Robolectric.buildActivity(MenuItemActivity.class, Shadows.shadowOf(again).getNextStartedActivity()).setup().get();
            }, "Cold");
        }
    }

    @Test
    public void aBasicVenueIsStoredAtOnceAndShowsItsWeek() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            AlertDialog picker = ProviderPickerTest.openPicker(settings);
            ListView list = picker.getListView();
            list.getAdapter().getView(6, null, list).performClick();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
            assertEquals(true, setup.isFinishing()); // no screen of its own
            assertEquals("5", s.repo.getCurrentUserValue(21));
            Venue venue = new Gson().fromJson(s.repo.getCurrentUserValue(22), Venue.class);
            assertEquals("Town canteen", venue.getName());

            AppCompatActivity home = FoodJobs.host(FoodTableFragment.newInstance(venue).setScrollListener(position -> { }));
            java.time.LocalDate day = java.time.LocalDate.now();
            while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1); // the first school day shown (past days are hidden)
            String dish = MenuProviderRoutes.dish(day, 0, ("town" + null).hashCode() & 7)[0];
            SignedIn.await(() -> FoodJobs.findText(home.findViewById(android.R.id.content), dish));
        }
    }

    @Test
    public void daysAtTheYearsEndComeInDateOrder() {
        // 29 and 30 December 2025 fall in week 1 of 2026 (ISO and US weeks alike)
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        List<DailyMenu> days = new ArrayList<>();
        for (String date : new String[]{"2025-12-30", "2026-01-05", "2025-12-22", "2025-12-29", "2025-12-23"}) days.add(gson.fromJson("{date:'" + date + "'}", DailyMenu.class));
        days.sort(new FoodTableFragment.WeekComparator());
        List<Date> dates = new ArrayList<>();
        for (DailyMenu d : days) dates.add(d.getDate());
        List<Date> sorted = new ArrayList<>(dates);
        Collections.sort(sorted);
        assertEquals(sorted, dates);
    }
}
