package app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import homepage.HomePageJobTest;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;
import stubs.server.MenuProviderRoutes;
import testing.SignedIn;

/** Shared by the lunch-menu and food-card job tests. */
public final class FoodJobs {
    private FoodJobs() { }

    /** The phone's key store, for the encrypted food card. */
    public static void setUp() {
        stubs.server.AndroidKeyStoreStandIn.install();
    }

    /** Points the backend address settings (developer tools) and the menu providers' settings at the stand-in. */
    public static void pointAtStandIn(SignedIn s) {
        s.useBackend();
        new PreferenceStore(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString(app.wilma.WilmaClient2.amicaUrlKey, s.base + "/amica")
                .putString(app.wilma.WilmaClient2.jamixUrlKey, s.base + "/jamix")
                .putString(app.wilma.WilmaClient2.aivomenuUrlKey, s.base + "/aivo")
                .putString(app.wilma.WilmaClient2.ceeposUrlKey, s.base + "/ceepos/api/")
                .commit();
    }

    /** Settings → food menu → food provider: the picker's row picked and confirmed; the provider's set-up screen it starts, set up. */
    public static <T extends Activity> T providerSetup(int row, Class<T> screen) {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        AlertDialog picker = ProviderPickerTest.openPicker(settings);
        ListView list = picker.getListView();
        list.getAdapter().getView(row, null, list).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return started(shadowOf(settings), screen);
    }

    /** The screen the activity started last, set up; it must be of the class given. */
    private static <T extends Activity> T started(ShadowActivity from, Class<T> screen) {
        Intent next = from.getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The main screen's home page with the food tab alone (as the user sets the home tabs): the tab's page, once it shows. */
    public static Fragment foodTab(SignedIn s) {
        return HomePageJobTest.shownTab(HomePageJobTest.open(s, 4));
    }

    /** The first TextView under root whose text contains text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text) && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a row showing text and taps it (the nearest view that takes clicks). */
    public static void tapRow(View root, String text) {
        View v = SignedIn.await(() -> findText(root, text));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the list's rows, then does what scrolling does to a choice list's holders: the row at
     * first tapped in one holder, that holder rebound to the row at second and another holder to the
     * first row, the second row tapped. Returns whether the radios (id radio) of the second and the
     * first row are checked.
     */
    @SuppressWarnings("unchecked")
    public static boolean[] tapAfterRecycling(RecyclerView list, int first, int second, int radio) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        SignedIn.await(() -> rows.getItemCount() > Math.max(first, second) ? true : null);
        RecyclerView.ViewHolder a = rows.createViewHolder(list, 0), b = rows.createViewHolder(list, 0);
        rows.bindViewHolder(a, first);
        a.itemView.performClick();
        rows.bindViewHolder(a, second);
        rows.bindViewHolder(b, first);
        a.itemView.performClick();
        return new boolean[]{((CompoundButton) a.itemView.findViewById(radio)).isChecked(), ((CompoundButton) b.itemView.findViewById(radio)).isChecked()};
    }

    /** Waits for any of the stand-in's dishes to show on the tab; returns the dish. */
    public static String anyDish(Fragment tab) {
        return SignedIn.await(() -> {
            for (String[] d : MenuProviderRoutes.DISHES) if (findText(tab.requireView(), d[0]) != null) return d[0];
            return null;
        });
    }

    /** The dish's row tapped on the food tab: the meal screen it starts, set up. */
    public static <T extends Activity> T openMeal(Fragment tab, String dish, Class<T> screen) {
        ShadowActivity home = shadowOf(tab.requireActivity());
        home.clearNextStartedActivities(); // the welcome sheet
        tapRow(tab.requireView(), dish);
        return started(home, screen);
    }

    /** The stars given on the meal screen, then the text typed on the rating screen it starts and sent: the rating the stand-in keeps. */
    public static JsonObject rate(SignedIn s, Activity item, Class<? extends Activity> adding, int stars, String text) {
        ((RatingBar) item.findViewById(R.id.ratingBar4)).setRating(stars);
        Activity add = started(shadowOf(item), adding);
        ((EditText) add.findViewById(R.id.content_et)).setText(text);
        add.findViewById(R.id.add).performClick();
        SignedIn.await(() -> add.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        JsonObject rating = MenuProviderRoutes.ratings(s.server).get(0);
        assertEquals(stars, rating.get("ratingStars").getAsInt());
        return rating;
    }

    /** Any dish's meal on the food tab rated with the stars and text given, then another's review of it liked and the own deleted: the rating the stand-in kept. */
    public static JsonObject rateAnyDish(SignedIn s, Class<? extends Activity> meal, Class<? extends Activity> adding, int stars, String text) {
        Fragment tab = foodTab(s);
        String dish = anyDish(tab);
        JsonObject rating = rate(s, openMeal(tab, dish, meal), adding, stars, text);
        likeAnotherAndDeleteOwn(s, dish, meal, text);
        return rating;
    }

    /**
     * Has pupil rate what the user's first rating rates, with 6 minus its stars; then the food tab
     * opened again shows the dish with the two ratings' average, 3 stars, and on the dish's meal
     * screen opened from it: the own review shows its text, pupil's review is liked, the own one is
     * deleted (two taps) and the screen offers to rate again.
     */
    public static void likeAnotherAndDeleteOwn(SignedIn s, String dish, Class<? extends Activity> screen, String text) {
        JsonObject own = MenuProviderRoutes.ratings(s.server).get(0), others;
        synchronized (s.server) {
            others = MenuProviderRoutes.rateAs(s.server, "pupil", own);
            others.addProperty("ratingStars", 6 - own.get("ratingStars").getAsInt()); // a whole average: the bar steps whole stars
        }
        Fragment tab = foodTab(s);
        View row = SignedIn.await(() -> findText(tab.requireView(), dish));
        while (row.findViewById(R.id.ratingBar) == null) row = (View) row.getParent();
        assertEquals(3f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        Activity item = openMeal(tab, dish, screen);
        SignedIn.await(() -> item.findViewById(R.id.myReview_layout).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(text, ((TextView) item.findViewById(R.id.review)).getText().toString());
        RecyclerView reviews = item.findViewById(R.id.reviews);
        SignedIn.await(() -> reviews.getChildAt(0)).findViewById(R.id.likeReview).performClick();
        SignedIn.await(() -> others.get("likes").getAsInt() == 1 ? true : null);
        item.findViewById(R.id.delete_review).performClick();
        item.findViewById(R.id.delete_review).performClick();
        SignedIn.await(() -> item.findViewById(R.id.myReview_layout).getVisibility() == View.GONE ? true : null);
        assertEquals(List.of(others), MenuProviderRoutes.ratings(s.server));
        assertEquals(View.VISIBLE, item.findViewById(R.id.addReview_layout).getVisibility());
    }

    /** Days sorted with a food tab's WeekComparator come in date order (the week of year starts again at the year's end). */
    public static <T> void assertDateOrder(List<T> days, java.util.Comparator<T> order, java.util.function.Function<T, java.util.Date> date) {
        days.sort(order);
        List<java.util.Date> dates = new java.util.ArrayList<>();
        for (T day : days) dates.add(date.apply(day));
        List<java.util.Date> sorted = new java.util.ArrayList<>(dates);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, dates);
    }
}
