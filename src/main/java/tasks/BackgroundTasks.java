/*
 * Wraps one process-wide cached thread pool behind a static method, and the class cannot be
 * instantiated. The pool is never shut down, and tasks run in parallel with no order between them.
 */
package tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short blocking jobs (network lookups and the like) off the main thread. The threads are
 * created as needed and reused; an idle thread ends after a minute, so nothing is kept running
 * while there is no work.
 */
public final class BackgroundTasks {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private BackgroundTasks() {
    }

    /**
     * Returns at once; the task runs on a background thread, and anything it hands to the UI must
     * be posted back to the main thread by the task itself.
     */
    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
