package com.lorvavo.alrara.ui.wilma.foodtable.providers.amica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import app.chat.FoodJobs;
import app.homepage.HomepageFragment;
import app.model.menu.RestaurantHolder;
import com.google.gson.Gson;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.activities.MenuItemActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.amica.setup.SetupActivity;
import androidx.appcompat.app.AppCompatActivity;
import java.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/** Job 50: Amica: pick a restaurant, see this week's set menus, open one, rate it, like another's review, delete the rating. */
@RunWith(AppRunner.class)
public class AmicaJobTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void picksARestaurantSeesTheWeekAndRatesASetMenu() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Lakeside school");
            setup.findViewById(R.id.fab).performClick();
            assertEquals("4", s.repo.getCurrentUserValue(21));

            RestaurantHolder stored = new Gson().fromJson(s.repo.getCurrentUserValue(22), RestaurantHolder.class);
            AppCompatActivity home = FoodJobs.host(HomepageFragment.newInstance(stored).setPositionListener(position -> { }));
            LocalDate day = LocalDate.now();
            while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1); // the first school day shown
            String dish = stubs.server.MenuProviderRoutes.dish(day, 0, 3102)[0];
            FoodJobs.tapRow(home.findViewById(R.id.lessonsRecyclerView), dish);
            Intent open = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(MenuItemActivity.class.getName(), open.getComponent().getClassName());

            MenuItemActivity item = Robolectric.buildActivity(MenuItemActivity.class, open).setup().get();
            ((RatingBar) item.findViewById(R.id.ratingBar4)).setRating(4);
            Intent rate = Shadows.shadowOf(item).getNextStartedActivity();
            AddRatingActivity add = Robolectric.buildActivity(AddRatingActivity.class, rate).setup().get();
            ((EditText) add.findViewById(R.id.content_et)).setText("Good and warm");
            add.findViewById(R.id.add).performClick();
            SignedIn.await(() -> add.isFinishing() ? true : null);
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
            com.google.gson.JsonObject rating = stubs.server.MenuProviderRoutes.ratings(s.server).get(0);
            assertEquals("3102", rating.get("pathToTable").getAsString());
            assertEquals(4, rating.get("ratingStars").getAsInt());

            // the set menu opened again shows the rating as the user's own, beside another user's
            FoodJobs.likeAnotherAndDeleteOwn(s, () -> {
                AppCompatActivity again = FoodJobs.host(HomepageFragment.newInstance(stored).setPositionListener(position -> { }));
                FoodJobs.tapRow(again.findViewById(R.id.lessonsRecyclerView), dish);
                return Robolectric.buildActivity(MenuItemActivity.class, Shadows.shadowOf(again).getNextStartedActivity()).setup().get();
            }, "Good and warm");
        }
    }

    @Test
    public void continueWithoutARestaurantKeepsTheScreenAndStoresNothing() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            SignedIn.await(() -> FoodJobs.findText(setup.findViewById(R.id.foodmenu), "Central school"));
            setup.findViewById(R.id.fab).performClick();
            assertEquals(false, setup.isFinishing());
            assertEquals("", s.repo.getCurrentUserValue(21));
        }
    }
}
