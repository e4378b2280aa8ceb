package testing;

import org.junit.rules.ExternalResource;

/**
 * Robolectric answers bindService with a null binder, so Firebase's session client (bound to its
 * SessionLifecycleService when the app starts) throws a NullPointerException on its background
 * thread at the next activity lifecycle event, and Crashlytics then ends the test JVM. This rule
 * drops that one exception for the test's duration; any other uncaught exception goes on as before.
 */
public final class NoSessionServiceCrash extends ExternalResource {
    private Thread.UncaughtExceptionHandler previous;

    @Override
    protected void before() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().startsWith("com.google.firebase.sessions.SessionLifecycleClient")) return;
            }
            if (previous != null) previous.uncaughtException(thread, e); else e.printStackTrace();
        });
    }

    @Override
    protected void after() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }
}
