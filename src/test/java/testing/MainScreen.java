package testing;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the main screen (WilmaClient) with a task extra, as the launcher shortcuts and the
 * notifications do, for the school data screens' tests.
 * An uncaught error on another thread is rethrown on the main thread by {@link #open}'s caller
 * through {@link #check()}.
 */
public final class MainScreen {
    private static volatile Throwable uncaught;

    private MainScreen() { }

    /** WilmaClient started with extra task (messages, schedule, observations, exams), set up and shown. */
    public static WilmaClient open(String task) {
        uncaught = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WilmaClient.class).putExtra("task", task);
        return Robolectric.buildActivity(WilmaClient.class, intent).setup().get();
    }

    /** The fragment shown in the main screen's frame. */
    public static Fragment fragment(WilmaClient activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.wilmaFragmentFrame);
    }

    /** SignedIn.await with the main looper's clock moved on a frame each round, so views get laid out (RecyclerView rows). */
    public static <T> T await(java.util.function.Supplier<T> value) {
        return SignedIn.await(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            return value.get();
        });
    }

    /** Waits until the app's school client has a call, running or queued, whose path path accepts; returns the client's dispatcher. */
    public static okhttp3.Dispatcher awaitCall(android.content.Context context, java.util.function.Predicate<String> path) throws ReflectiveOperationException {
        java.lang.reflect.Field http = app.wilma.WilmaClient2.class.getDeclaredField("http");
        http.setAccessible(true);
        okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) http.get(app.wilma.WilmaClient2.getInstance(context))).dispatcher();
        return await(() -> java.util.stream.Stream.concat(calls.runningCalls().stream(), calls.queuedCalls().stream())
                .anyMatch(c -> path.test(c.request().url().encodedPath())) ? calls : null);
    }

    /** The visible texts under v, one a line, in layout order. */
    public static String text(android.view.View v) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i).getVisibility() == android.view.View.VISIBLE) out.append(text(g.getChildAt(i)));
        }
        return out.toString();
    }

    /** The clickable view under root whose texts contain s, or null. */
    public static android.view.View clickable(android.view.View root, String s) {
        if (root.isClickable() && text(root).contains(s)) return root;
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.view.View found = clickable(((android.view.ViewGroup) root).getChildAt(i), s);
            if (found != null) return found;
        }
        return null;
    }

    /** The day n days from today as the screens show it (dd.MM.yyyy): the stand-in's coming exams are "today+N". */
    public static String day(int n) {
        return java.time.LocalDate.now().plusDays(n).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    /** Fails with an error thrown on another thread since open. */
    public static void check() {
        if (uncaught != null) throw new AssertionError("uncaught on another thread", uncaught);
    }
}
