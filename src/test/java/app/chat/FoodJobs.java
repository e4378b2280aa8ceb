package app.chat;

import android.app.Application;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import prefs.PreferenceStore;
import testing.SignedIn;

/** Shared by the lunch-menu and food-card job tests. */
public final class FoodJobs {
    private FoodJobs() { }

    /**
     * What the system does for the app before a test's screens start: the library content
     * providers of the manifest are created (Picasso's gives Picasso.get() its context). And
     * Firebase sessions binds its lifecycle service, which under Robolectric hands over no
     * binder, so its later send fails on a Firebase thread and Crashlytics' handler would end
     * the test process: such a failure is printed instead.
     */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    /** Points the backend address setting (developer tools) and the menu providers' settings at the stand-in. */
    public static void pointAtStandIn(SignedIn s) {
        new PreferenceStore(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putString(PreferenceStore.PreferenceKeys.wbpUrlKey, s.server.backendUrl())
                .putString(app.wilma.WilmaClient2.amicaUrlKey, s.base + "/amica")
                .putString(app.wilma.WilmaClient2.jamixUrlKey, s.base + "/jamix")
                .putString(app.wilma.WilmaClient2.aivomenuUrlKey, s.base + "/aivo")
                .commit();
    }
}
