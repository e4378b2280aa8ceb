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
 * after each test, as a new process would start without them.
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
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                for (String name : SINGLETONS) {
                    Field field = Class.forName(name).getDeclaredField("instance");
                    field.setAccessible(true);
                    field.set(null, null);
                }
                Class.forName("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null);
                java.security.Security.removeProvider("AndroidKeyStore"); // a test's key store stand-in, as each phone starts with its own
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
