/*
 * Runs the Jamix flow, which has two set-up steps: a kitchen is picked on one screen, whose fab
 * starts a menu-type screen. That screen's result is handed back to the first screen by hand, and
 * only then are both values stored. The tests check the stored kitchen and menu type, the rating
 * path, the checked state of menu-type rows after scrolling, and how
 * `FoodTableFragment.WeekComparator` orders days around the year's end.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import app.model.Day;
import app.chat.FoodJobs;
import app.foodtable.FoodTableFragment;
import com.google.gson.Gson;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.activities.MenuItemActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup.SetupActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.jamix.setup.SetupMenuActivity;
import food.model.MenuInfo;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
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
            // `pointAtStandIn` must come first, so the kitchen list loads from the test server.
            SetupActivity setup = FoodJobs.providerSetup(2, SetupActivity.class);
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Town day care kitchen");
            setup.findViewById(R.id.fab).performClick();
            // The kitchen's fab does not save by itself; it starts the menu-type screen, whose
            // intent is read here.
            Intent types = Shadows.shadowOf(setup).getNextStartedActivity();
            assertEquals(SetupMenuActivity.class.getName(), types.getComponent().getClassName());
            SetupMenuActivity menu = Robolectric.buildActivity(SetupMenuActivity.class, types).setup().get();
            FoodJobs.tapRow(menu.findViewById(R.id.menusList), "Special diets");
            menu.findViewById(R.id.fab).performClick();
            // The menu-type screen's result code and data are passed back to the kitchen screen,
            // which then stores the choice.
            Shadows.shadowOf(setup).receiveResult(types, Shadows.shadowOf(menu).getResultCode(), Shadows.shadowOf(menu).getResultIntent());
            // The kitchen is stored as "3" under user value 21.
            assertEquals("3", s.repo.getCurrentUserValue(21));
            // User value 22 holds the menu as JSON, and its menu type id is 72, from the "Special
            // diets" row.
            assertEquals(72, new Gson().fromJson(s.repo.getCurrentUserValue(22), MenuInfo.class).getMenuType().getMenuTypeId());

            // 2 stars, with pupil's 4: the home tab shows their average, 3
            assertEquals("96772|7", FoodJobs.rateAnyDish(s, MenuItemActivity.class, AddRatingActivity.class, 2, "A bit salty").get("pathToTable").getAsString());
        }
    }

    @Test
    public void aMenuTypeTappedAfterScrollingIsTheOnlyOneChecked() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(2, SetupActivity.class);
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Town day care kitchen");
            setup.findViewById(R.id.fab).performClick();
            // Reaching the menu-type list needs a kitchen picked first, as in the test above.
            SetupMenuActivity menu = Robolectric.buildActivity(SetupMenuActivity.class, Shadows.shadowOf(setup).getNextStartedActivity()).setup().get();
            // The menu-type list marks rows with `radioSelection`, not `radioButton3`.
            assertArrayEquals(new boolean[]{true, false}, FoodJobs.tapAfterRecycling(menu.findViewById(R.id.menusList), 0, 1, R.id.radioSelection));
        }
    }

    @Test
    public void daysAtTheYearsEndComeInDateOrder() {
        // 29 and 30 December 2025 fall in week 1 of 2026 (ISO and US weeks alike)
        List<Day> days = new ArrayList<>();
        // The dates are given as `yyyyMMdd` integers, deliberately out of order. Ordering by
        // calendar year and week number would put 29 December (2025, week 1) before 22 December
        // (2025, week 52).
        for (int date : new int[]{20251230, 20260105, 20251222, 20251229, 20251223}) days.add(new Gson().fromJson("{date:" + date + "}", Day.class));
        // The comparator must still put the five days in date order.
        FoodJobs.assertDateOrder(days, new FoodTableFragment.WeekComparator(), Day::getDate);
    }
}
