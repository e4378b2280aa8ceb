package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import app.model.Day;
import androidx.appcompat.app.AppCompatActivity;
import app.chat.FoodJobs;
import app.foodtable.FoodTableFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities.MenuItemActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup.SetupActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup.SetupMenuActivity;
import food.model.MenuInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import stubs.server.MenuProviderRoutes;
import testing.AppRunner;
import testing.SignedIn;

/** Job 52: Jamix: pick a kitchen and a menu type, see the week, rate a meal, like a review, delete the rating; the weeks' order. */
@RunWith(AppRunner.class)
public class JamixJobTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void picksAKitchenAndMenuTypeAndRatesAMeal() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Town day care kitchen");
            setup.findViewById(R.id.fab).performClick();
            Intent types = Shadows.shadowOf(setup).getNextStartedActivity();
            assertEquals(SetupMenuActivity.class.getName(), types.getComponent().getClassName());
            SetupMenuActivity menu = Robolectric.buildActivity(SetupMenuActivity.class, types).setup().get();
            FoodJobs.tapRow(menu.findViewById(R.id.menusList), "Special diets");
            menu.findViewById(R.id.fab).performClick();
            Shadows.shadowOf(setup).receiveResult(types, Shadows.shadowOf(menu).getResultCode(), Shadows.shadowOf(menu).getResultIntent());
            assertEquals("3", s.repo.getCurrentUserValue(21));

            MenuInfo stored = new Gson().fromJson(s.repo.getCurrentUserValue(22), MenuInfo.class);
            assertEquals(72, stored.getMenuType().getMenuTypeId());
            AppCompatActivity home = FoodJobs.host(FoodTableFragment.newInstance(stored).setScrollListener(position -> { }));
            String dish = FoodJobs.tapAnyDish(home.findViewById(android.R.id.content));
            MenuItemActivity item = Robolectric.buildActivity(MenuItemActivity.class, Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
            ((RatingBar) item.findViewById(R.id.ratingBar4)).setRating(3);
            AddRatingActivity add = Robolectric.buildActivity(AddRatingActivity.class, Shadows.shadowOf(item).getNextStartedActivity()).setup().get();
            ((EditText) add.findViewById(R.id.content_et)).setText("A bit salty");
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
            JsonObject rating = MenuProviderRoutes.ratings(s.server).get(0);
            assertEquals("96772|7", rating.get("pathToTable").getAsString());
            assertEquals(3, rating.get("ratingStars").getAsInt());

            FoodJobs.likeAnotherAndDeleteOwn(s, () -> {
                AppCompatActivity again = FoodJobs.host(FoodTableFragment.newInstance(stored).setScrollListener(position -> { }));
                FoodJobs.tapRow(again.findViewById(android.R.id.content), dish);
                return Robolectric.buildActivity(MenuItemActivity.class, Shadows.shadowOf(again).getNextStartedActivity()).setup().get();
            }, "A bit salty");
        }
    }

    @Test
    public void daysAtTheYearsEndComeInDateOrder() {
        // 29 and 30 December 2025 fall in week 1 of 2026 (ISO and US weeks alike)
        List<Day> days = new ArrayList<>();
        for (int date : new int[]{20251230, 20260105, 20251222, 20251229, 20251223}) days.add(new Gson().fromJson("{date:" + date + "}", Day.class));
        days.sort(new FoodTableFragment.WeekComparator());
        List<Date> dates = new ArrayList<>();
        for (Day d : days) dates.add(d.getDate());
        List<Date> sorted = new ArrayList<>(dates);
        Collections.sort(sorted);
        assertEquals(sorted, dates);
    }
}
