/*
 * Runs the Amica food provider's user flows against the test server through `FoodJobs` helpers,
 * after `FoodJobs.setUp()` before each test. `pickLakesideSchool` points the providers at the
 * server, opens the set-up screen, taps a restaurant row and taps the save button. The tests then
 * check the stored choice, the rating sent, the checked state of rows after scrolling, editing
 * after session expiry, and the week rows after a rating. Set-up screens are built directly, and
 * results between screens are handed back by hand.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.chat.FoodJobs;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities.MenuItemActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.setup.SetupActivity;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.server.MenuProviderRoutes;
import testing.AppRunner;
import testing.SignedIn;

/** Job 50: Amica: pick a restaurant, see this week's set menus, open one, rate it, like another's review, delete the rating. */
@RunWith(AppRunner.class)
public class AmicaJobTest {

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from the state `FoodJobs.setUp` leaves.
        FoodJobs.setUp();
    }

    /** On the Amica set-up screen, the restaurant Lakeside school picked and saved. */
    static void pickLakesideSchool(SignedIn s) {
        // Must come before `providerSetup`, so the set-up screen loads its restaurant list from
        // the test server.
        FoodJobs.pointAtStandIn(s);
        SetupActivity setup = FoodJobs.providerSetup(3, SetupActivity.class);
        FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Lakeside school");
        // The fab saves the row that was tapped.
        setup.findViewById(R.id.fab).performClick();
    }

    @Test
    public void picksARestaurantSeesTheWeekAndRatesASetMenu() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            pickLakesideSchool(s);
            // The Lakeside school pick is stored as "4" under user value 21.
            assertEquals("4", s.repo.getCurrentUserValue(21));

            // the set menu rated, opened again, shows the rating as the user's own, beside another user's
            assertEquals("3102", FoodJobs.rateAnyDish(s, MenuItemActivity.class, AddRatingActivity.class, 4, "Good and warm").get("pathToTable").getAsString());
        }
    }

    @Test
    public void aRestaurantTappedAfterScrollingIsTheOnlyOneChecked() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(3, SetupActivity.class);
            // The two returned states must show only the first row checked, so a row view reused
            // by scrolling does not keep an old check.
            assertArrayEquals(new boolean[]{true, false}, FoodJobs.tapAfterRecycling(setup.findViewById(R.id.foodmenu), 0, 1, R.id.radioButton3));
        }
    }

    @Test
    public void editingTheRatingAfterTheSessionExpiredChangesItInsteadOfAddingAnother() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            pickLakesideSchool(s);
            Fragment tab = FoodJobs.foodTab(s);
            String dish = FoodJobs.anyDish(tab);
            // A first rating is made, so the meal screen opened next shows it as the user's own
            // review.
            FoodJobs.rate(s, FoodJobs.openMeal(tab, dish, MenuItemActivity.class), AddRatingActivity.class, 4, "Good and warm");

            // the own review's edit button, the text changed and sent once the school session has expired
            MenuItemActivity item = FoodJobs.openMeal(FoodJobs.foodTab(s), dish, MenuItemActivity.class);
            // Waits until the own-review block is visible, meaning the ratings have loaded and the
            // edit button can be used.
            SignedIn.await(() -> item.findViewById(R.id.myReview_layout).getVisibility() == View.VISIBLE ? true : null);
            item.findViewById(R.id.edit_review).performClick();
            // The edit button starts `AddRatingActivity`; its intent is read back and built into a
            // live screen.
            AddRatingActivity edit = Robolectric.buildActivity(AddRatingActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
            ((EditText) edit.findViewById(R.id.content_et)).setText("Cold today");
            // The session expires between editing and sending, so the send has to get through with
            // a new session.
            s.server.expireSessions();
            edit.findViewById(R.id.add).performClick();
            SignedIn.await(() -> edit.isFinishing() ? true : null);

            // The server holds exactly one rating, carrying the new text: the edit replaced the
            // first rating rather than adding a second.
            List<JsonObject> ratings = MenuProviderRoutes.ratings(s.server);
            assertEquals(1, ratings.size());
            assertEquals("Cold today", ratings.get(0).get("ratingDetails").getAsString());
        }
    }

    /** A set menu rated on its meal screen and the user back on the tab: the tab loads its weeks again, each shown once. */
    @Test
    public void backFromRatingASetMenuTheTabShowsEachWeekOnce() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            pickLakesideSchool(s);
            Fragment tab = FoodJobs.foodTab(s);
            MenuItemActivity item = FoodJobs.openMeal(tab, FoodJobs.anyDish(tab), MenuItemActivity.class);
            RecyclerView weeks = tab.requireView().findViewById(R.id.lessonsRecyclerView);
            // The row count before rating; it is compared after the tab reloads.
            int rows = weeks.getAdapter().getItemCount(); // this week and the row that loads the next

            ((RatingBar) item.findViewById(R.id.ratingBar4)).setRating(4);
            Intent adding = shadowOf(item).getNextStartedActivity();
            AddRatingActivity add = Robolectric.buildActivity(AddRatingActivity.class, adding).setup().get();
            ((EditText) add.findViewById(R.id.content_et)).setText("Good and warm");
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            // The test builds each screen itself, so the rating screen's result is passed to the
            // meal screen explicitly.
            shadowOf(item).receiveResult(adding, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
            // The meal screen's result reaches the tab's activity with no data, as when the user
            // goes back.
            shadowOf(tab.requireActivity()).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), null); // back on the tab

            // `left_hours` going to GONE marks the reload as finished, so the count below is taken
            // after it.
            SignedIn.await(() -> tab.requireView().findViewById(R.id.left_hours).getVisibility() == View.GONE ? true : null); // loaded again
            // An equal count means the reload replaced the weeks instead of appending them a
            // second time.
            assertEquals(rows, weeks.getAdapter().getItemCount());
        }
    }

    @Test
    public void continueWithoutARestaurantKeepsTheScreenAndStoresNothing() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(3, SetupActivity.class);
            // Waits until the list shows a restaurant, so the tap below happens on a loaded list
            // with nothing chosen.
            SignedIn.await(() -> FoodJobs.findText(setup.findViewById(R.id.foodmenu), "Central school"));
            setup.findViewById(R.id.fab).performClick();
            // The screen stays open, and user value 21 stays empty.
            assertEquals(false, setup.isFinishing());
            assertEquals("", s.repo.getCurrentUserValue(21));
        }
    }
}
