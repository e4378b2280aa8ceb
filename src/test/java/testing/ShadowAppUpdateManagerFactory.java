/*
 * A Robolectric shadow for AppUpdateManagerFactory.create. Each call returns the manager a test
 * put in next, or else a new FakeAppUpdateManager for the given context. The call then clears
 * next, so a prepared manager serves one create only. The resetter clears next as well, so a
 * manager left over from one test never reaches the next.
 */
package testing;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in of the Play Store's in-app update service (a store, not here): the app's update check
 * gets Play Core's own FakeAppUpdateManager, which answers that no update is there. A test may
 * give it another answer through {@link #next}.
 */
@Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
public class ShadowAppUpdateManagerFactory {
    /** The manager the next create call hands out; null: a fresh one with no update. */
    public static FakeAppUpdateManager next;

    @Implementation
    protected static AppUpdateManager create(Context context) {
        FakeAppUpdateManager manager = next != null ? next : new FakeAppUpdateManager(context);
        // Clearing here means a second create in the same test gets a new fake, not the prepared
        // one.
        next = null;
        return manager;
    }

    @Resetter
    public static void reset() {
        next = null;
    }
}
