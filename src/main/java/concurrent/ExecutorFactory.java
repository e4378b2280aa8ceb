/*
 * Lets the way the executor is built be swapped, while its threads still come from the caller's
 * ThreadFactory.
 */
package concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executor that ExecutorProvider hands out, its threads made by the given factory.
 */
public interface ExecutorFactory {
    ExecutorService newExecutor(ThreadFactory threadFactory, ExecutorConfig config);
}
