/*
 * Runs the Aivomenu flow, which asks for a region and a municipality in two dialogs before listing
 * schools. `continueDialog` waits for each dialog and confirms it. After a school is saved, the
 * test checks the stored menu, the day headings on the food tab, the meal screen's image URL and
 * energy value, a rating, and the like-and-delete step. A second test checks the checked state of
 * menu rows after scrolling.
 */
package com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.chat.FoodJobs;
import app.menu.model.MenuResponse;
import com.google.gson.Gson;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.activities.AddRatingActivity;
import com.lorvavo.alrara.ui.wilma.foodtable.providers.tuusula.activities.MenuItemActivity;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import menu.MenuUrls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.MenuProviderRoutes;
import testing.AppRunner;
import testing.SignedIn;

/** Job 53: Aivomenu: region, municipality, a school's menu by day, its meal with image and nutrients, a rating, a like, the rating deleted. */
@RunWith(AppRunner.class)
public class AivomenuJobTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    static void continueDialog() {
        // Waits until the latest dialog is a showing `AlertDialog` and returns it; a null result
        // keeps the wait going.
        AlertDialog dialog = SignedIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run before the next dialog or list is
        // looked for.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void picksRegionMunicipalityAndMenuAndRatesAMeal() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(1, SetupActivity.class);
            continueDialog(); // Uusimaa
            continueDialog(); // Tuusula
            FoodJobs.tapRow(setup.findViewById(R.id.foodmenu), "Upper school");
            setup.findViewById(R.id.fab).performClick();
            // Tuusula's pick is stored as "1" under user value 21.
            assertEquals("1", s.repo.getCurrentUserValue(21));
            MenuResponse stored = new Gson().fromJson(s.repo.getCurrentUserValue(22), MenuResponse.class);
            // User value 22 holds the menu response as JSON, whose identifier names the chosen
            // school.
            assertEquals("858-upper-school", stored.getMenu().getIdentifier());

            Fragment tab = FoodJobs.foodTab(s);
            String dish = FoodJobs.anyDish(tab);
            // a heading a day, from today (past days left out), over that day's two meals
            List<String> headings = new ArrayList<>(), expected = new ArrayList<>();
            for (LocalDate d : MenuProviderRoutes.schoolDays(LocalDate.now())) {
                // The offset is in days from today: for example, tomorrow gives 1 and yesterday
                // gives -1, which the check below leaves out.
                long offset = ChronoUnit.DAYS.between(LocalDate.now(), d);
                // Offsets 0 and 1 become "Today" and "Tomorrow"; later days use the full weekday
                // name in the default locale. Each heading is followed by " 2", the day's two
                // meals.
                if (offset >= 0) expected.add((offset == 0 ? "Today" : offset == 1 ? "Tomorrow" : d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault())) + " 2");
            }
            RecyclerView list = tab.requireView().findViewById(R.id.lessonsRecyclerView);
            RecyclerView.Adapter<RecyclerView.ViewHolder> days = list.getAdapter();
            for (int i = 0; i < days.getItemCount(); i++) {
                // A new holder of view type 0 is bound for each position, so each heading is read
                // without scrolling the list.
                RecyclerView.ViewHolder day = days.createViewHolder(list, 0);
                days.bindViewHolder(day, i);
                // Builds "heading count" strings in the same form as the expected list.
                headings.add(((TextView) day.itemView.findViewById(R.id.day)).getText() + " " + ((RecyclerView) day.itemView.findViewById(R.id.meals)).getAdapter().getItemCount());
            }
            assertEquals(expected, headings);
            MenuItemActivity item = FoodJobs.openMeal(tab, dish, MenuItemActivity.class);
            // The menu's image URL points under the server's `/aivo/` path.
            assertTrue(MenuUrls.menuImageUrl(stored.getMenu()).startsWith(s.base + "/aivo/"));
            assertTrue(((TextView) item.findViewById(R.id.ekcvalue)).getText().toString().matches("\\d+")); // the meal's energy
            // The rating sent carries the school's identifier as its table path.
            assertEquals("858-upper-school", FoodJobs.rate(s, item, AddRatingActivity.class, 4, "Nice salad").get("pathToTable").getAsString());
            // Likes another user's review of the same dish, then deletes the own "Nice salad"
            // rating.
            FoodJobs.likeAnotherAndDeleteOwn(s, dish, MenuItemActivity.class, "Nice salad");
        }
    }

    @Test
    public void aMenuTappedAfterScrollingIsTheOnlyOneChecked() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SetupActivity setup = FoodJobs.providerSetup(1, SetupActivity.class);
            continueDialog(); // Uusimaa
            continueDialog(); // Tuusula
            // The two returned states must show only the first menu row checked.
            assertArrayEquals(new boolean[]{true, false}, FoodJobs.tapAfterRecycling(setup.findViewById(R.id.foodmenu), 0, 1, R.id.radioButton3));
        }
    }
}
