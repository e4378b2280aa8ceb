/*
 * Tests the Aroma provider's set-up and rating flow against the test server through `FoodJobs`,
 * and checks the nutrition details adapter in isolation. A restaurant picked on the set-up screen
 * is stored, and a rating sent for any dish carries the chosen restaurant's table path.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.chat.FoodJobs;
import app.menu3.MealGroup;
import app.wellbeing.WellbeingAdapter;
import com.google.gson.Gson;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.aroma.activities.MenuItemActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import testing.AppRunner;
import testing.SignedIn;

/** Job 51: Aroma/Aromi: from the picker, a restaurant of the listed provider, its week, a rating shown again, a like, the rating deleted. */
@RunWith(AppRunner.class)
public class AromaJobTest {

    @Before
    public void setUp() {
        // Resets `FoodJobs` state before each test.
        FoodJobs.setUp();
    }

    @Test
    public void picksARestaurantOfTheListedProviderAndRatesAMeal() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(4, SetupActivity.class);
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "North school");
            setup.findViewById(R.id.fab).performClick();
            // Picking North school stores "2" under user value 21.
            assertEquals("2", s.repo.getCurrentUserValue(21));

            // the store's restaurant of the menu rated
            assertEquals("school|school-2", FoodJobs.rateAnyDish(s, MenuItemActivity.class, AddRatingActivity.class, 5, "Tasty").get("pathToTable").getAsString());
        }
    }

    @Test
    public void aMealsNutritionGroupKeepsOneLabelRowWhenRedrawn() {
        // the meal screen's details list, as it shows the meal's nutrition groups
        MealGroup group = new Gson().fromJson("{Name:'Energy',Label:'Per portion',Items:[{Text:'320 kcal'}]}", MealGroup.class);
        WellbeingAdapter details = new WellbeingAdapter(new ArrayList<>(List.of(group)));
        // The group is expanded before the parent data is redrawn, so the redraw has child rows to
        // rebuild.
        details.expandParent(0);
        details.notifyParentDataSetChanged(true);
        // Three rows: the group, its one label row and its one item. A label row added twice on
        // redraw would give four.
        assertEquals(3, details.getItemCount());
    }

    @Test
    public void aRestaurantTappedAfterScrollingIsTheOnlyOneChecked() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(4, SetupActivity.class);
            // Only the first of the two returned states may be checked.
            assertArrayEquals(new boolean[]{true, false}, FoodJobs.tapAfterRecycling(setup.findViewById(R.id.foodmenu), 0, 1, R.id.radioButton3));
        }
    }
}
