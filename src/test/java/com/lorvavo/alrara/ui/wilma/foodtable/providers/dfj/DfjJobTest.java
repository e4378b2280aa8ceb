package com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import alrara.foodtable.FoodTableFragment;
import androidx.fragment.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import app.chat.FoodJobs;
import app.menu4.MealPlan;
import app.schedule2.FoodTable;
import app.ui.menu.MealAdapter;
import app.menu4.DailyMenu;
import app.menu4.Venue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.AromaV2SetupActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.dfj.activities.MenuItemActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import stubs.server.MenuProviderRoutes;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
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
            AromaV2SetupActivity setup = FoodJobs.providerSetup(5, AromaV2SetupActivity.class);
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Sports hall cafe");
            setup.findViewById(R.id.fab).performClick();
            assertEquals("5", s.repo.getCurrentUserValue(21));

            assertEquals(s.base + "/dfj/aromav2-sports|aromav2-sports-2", FoodJobs.rateAnyDish(s, MenuItemActivity.class, AddRatingActivity.class, 2, "Cold").get("pathToTable").getAsString());
        }
    }

    @Test
    public void aRestaurantTappedAfterScrollingIsTheOnlyOneChecked() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            AromaV2SetupActivity setup = FoodJobs.providerSetup(5, AromaV2SetupActivity.class);
            assertArrayEquals(new boolean[]{true, false}, FoodJobs.tapAfterRecycling(setup.findViewById(R.id.foodmenu), 0, 1, R.id.radioButton3));
        }
    }

    @Test
    public void aBasicVenueIsStoredAtOnceAndShowsItsWeek() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(6, SetupActivity.class);
            assertEquals(true, setup.isFinishing()); // no screen of its own
            assertEquals("5", s.repo.getCurrentUserValue(21));
            assertEquals("Town canteen", new Gson().fromJson(s.repo.getCurrentUserValue(22), Venue.class).getName());

            Fragment tab = FoodJobs.foodTab(s);
            java.time.LocalDate day = java.time.LocalDate.now();
            while (day.getDayOfWeek().getValue() > 5) day = day.plusDays(1); // the first school day shown (past days are hidden)
            String dish = MenuProviderRoutes.dish(day, 0, ("town" + null).hashCode() & 7)[0];
            SignedIn.await(() -> FoodJobs.findText(tab.requireView(), dish));
        }
    }

    /** The app is left while the food tab waits for the venue's menu, and the menu request then fails: nothing is done on the tab left. */
    @Test
    public void aMenuFailingAfterTheAppIsLeftDoesNotCrash() throws Exception {
        try (SignedIn s = foodTabFirst()) {
            okhttp3.Dispatcher calls;
            synchronized (s.server) { // the stand-in answers nothing while this is held
                ActivityController<WilmaClient> screen = Robolectric.buildActivity(WilmaClient.class).setup();
                calls = MainScreen.awaitCall(screen.get(), path -> path.endsWith("/ratings/dfj/table"));
                while (calls.runningCallsCount() > 0) s.server.wait(10); // but to the calls made so far: the ratings, which then ask for the menu
                MainScreen.awaitCall(screen.get(), path -> path.startsWith("/dfj/"));
                screen.pause().stop().destroy();
                s.server.stop();
            }
            SignedIn.await(() -> calls.runningCallsCount() == 0 ? true : null);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A student with the Town canteen set up, whose main screen opens on the food tab. */
    static SignedIn foodTabFirst() throws Exception {
        SignedIn s = SignedIn.as("student", "Student-2026");
        FoodJobs.pointAtStandIn(s);
        FoodJobs.providerSetup(6, SetupActivity.class);
        MessagesOnServer.online(s);
        s.repo.putUserData("cust_homepage_tabs", "[{\"tabType\":4,\"enabled\":true},{\"tabType\":1,\"enabled\":false}]", s.account);
        return s;
    }

    /** The app is left while the food tab waits for the ratings: their late reply does nothing on the tab left. */
    @Test
    public void ratingsArrivingAfterTheAppIsLeftDoNotCrash() throws Exception {
        try (SignedIn s = foodTabFirst()) {
            okhttp3.Dispatcher calls;
            synchronized (s.server) {
                ActivityController<WilmaClient> screen = Robolectric.buildActivity(WilmaClient.class).setup();
                calls = MainScreen.awaitCall(screen.get(), path -> path.endsWith("/ratings/dfj/table"));
                screen.pause().stop().destroy();
            }
            SignedIn.await(() -> calls.runningCallsCount() == 0 ? true : null);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aMealWhoseRatingsListIsEmptyShowsNoStars() {
        // the ratings table keeps the meal's entry with no ratings left in it
        FoodTable table = new Gson().fromJson("{ratings:{'Lunch':[]}}", FoodTable.class);
        MealPlan meal = new Gson().fromJson("{title:'Lunch',subtitle:'',items:[{id:'1',name:'Pea soup'}]}", MealPlan.class);
        MealAdapter meals = new MealAdapter(List.of(meal), table, (position, m) -> { });
        ViewGroup list = new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Alrara));
        MealAdapter.MealViewHolder row = meals.createViewHolder(list, 0);
        meals.bindViewHolder(row, 0);
        assertEquals(0f, ((RatingBar) row.itemView.findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void daysAtTheYearsEndComeInDateOrder() {
        // 29 and 30 December 2025 fall in week 1 of 2026 (ISO and US weeks alike)
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        List<DailyMenu> days = new ArrayList<>();
        for (String date : new String[]{"2025-12-30", "2026-01-05", "2025-12-22", "2025-12-29", "2025-12-23"}) days.add(gson.fromJson("{date:'" + date + "'}", DailyMenu.class));
        FoodJobs.assertDateOrder(days, new FoodTableFragment.WeekComparator(), DailyMenu::getDate);
    }
}
