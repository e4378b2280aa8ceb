package app.chat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.lorvavo.alrara.R;
import java.util.List;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import prefs.PreferenceStore;
import stubs.server.MenuProviderRoutes;
import testing.SignedIn;

/** Shared by the lunch-menu and food-card job tests. */
public final class FoodJobs {
    private FoodJobs() { }

    /**
     * What the system does for the app before a test's screens start: Firebase sessions binds
     * its lifecycle service, which under Robolectric hands over no binder, so its later send
     * fails on a Firebase thread and Crashlytics' handler would end the test process: such a
     * failure is printed instead.
     */
    public static void setUp() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        stubs.server.AndroidKeyStoreStandIn.install(); // the phone's key store, for the encrypted food card
    }

    /** Points the backend address setting (developer tools) and the menu providers' settings at the stand-in. */
    public static void pointAtStandIn(SignedIn s) {
        new PreferenceStore(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString(PreferenceStore.PreferenceKeys.wbpUrlKey, s.server.backendUrl())
                .putString(app.wilma.WilmaClient2.amicaUrlKey, s.base + "/amica")
                .putString(app.wilma.WilmaClient2.jamixUrlKey, s.base + "/jamix")
                .putString(app.wilma.WilmaClient2.aivomenuUrlKey, s.base + "/aivo")
                .putString(app.wilma.WilmaClient2.ceeposUrlKey, s.base + "/ceepos/api/")
                .commit();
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
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Waits for any of the stand-in's dishes to show and taps its row; returns the dish. */
    public static String tapAnyDish(View root) {
        String dish = SignedIn.await(() -> {
            for (String[] d : stubs.server.MenuProviderRoutes.DISHES) if (findText(root, d[0]) != null) return d[0];
            return null;
        });
        tapRow(root, dish);
        return dish;
    }

    /**
     * Has pupil rate what the user's first rating rates, then, on the meal screen that open() starts
     * with both: the own review shows its text, pupil's review is liked, the own one is deleted
     * (two taps) and the screen offers to rate again.
     */
    public static void likeAnotherAndDeleteOwn(SignedIn s, Supplier<Activity> open, String text) {
        JsonObject others = MenuProviderRoutes.rateAs(s.server, "pupil", MenuProviderRoutes.ratings(s.server).get(0));
        Activity item = open.get();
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

    /** A plain screen holding fragment, as the home page's food tab holds it. */
    public static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }
}
