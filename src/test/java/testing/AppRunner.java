package testing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

/**
 * The test runner for every test here. Robolectric makes a new Application for each test but
 * keeps the classes, so the process-wide singletons (set once per process on a phone) are cleared
 * after each test, as a new process would start without them. And as a phone does when the
 * process starts, before any activity, the content providers of the manifest are created
 * (Picasso's gives Picasso.get() its context); Robolectric creates none by itself.
 */
public class AppRunner extends RobolectricTestRunner {
    private static final String[] SINGLETONS = {"app.wear.WearAppHolder", "account.AccountRepository", "app.wilma.WilmaClient2",
            "app.crypto.PreferenceCipher", "app.schedule3.ScheduleDbOpenHelper", "app.cache.ObservationDbHelper",
            "app.classname.cache.ClassNameDbHelper", "app.storage.MessageDbHelper", "exams.ExamDbHelper",
            "roles.RoleDatabaseHelper", "feed.FeedData", "loaders.RecipientDbHelper", "app.storage.ChildAccountDbHelper", "app.storage.WidgetConfigDbHelper",
            "news.NewsDbHelper", "app.homework.HomeworkCheckDbHelper"};

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            try {
                android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
                if (providers == null) return;
                // in the phone's order: the highest initOrder first
                java.util.Arrays.sort(providers, (a, b) -> Integer.compare(b.initOrder, a.initOrder));
                for (android.content.pm.ProviderInfo info : providers) {
                    org.robolectric.Robolectric.buildContentProvider(
                            Class.forName(info.name).asSubclass(android.content.ContentProvider.class)).create(info);
                }
            } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                for (String name : SINGLETONS) {
                    Field field = Class.forName(name).getDeclaredField("instance");
                    field.setAccessible(true);
                    field.set(null, null);
                }
                Class.forName("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null);
                // an earlier test's activities are gone with its process: a theme change recreates none of them
                Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
                delegates.setAccessible(true);
                ((java.util.Collection<?>) delegates.get(null)).clear();
                // FileProvider caches its roots (this test's app folders) in a static map; a new process starts without it
                Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
                roots.setAccessible(true);
                ((java.util.Map<?, ?>) roots.get(null)).clear();
                java.security.Security.removeProvider("AndroidKeyStore"); // a test's key store stand-in, as each phone starts with its own
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
