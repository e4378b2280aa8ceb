package concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Internal class providing access to {@link ExecutorFactory Executor Factories}.
 */
public class ExecutorProvider
{
    /**
     * Default implementation of {@link ExecutorFactory}.
     */
    private static class DefaultExecutorFactory
        implements ExecutorFactory
    {
        @Override
        public ExecutorService newExecutor( ThreadFactory threadFactory, ExecutorConfig config )
        {
            // The default factory uses a single worker thread, so tasks run one at a time in the
            // order they were queued.
            return createPool( 1, threadFactory, config );
        }

        /**
         * Creates a fixed size pool whose core threads time out after 60 seconds of idleness.
         */
        public ExecutorService createPool( int count, ThreadFactory threadFactory, ExecutorConfig config )
        {
            // Core and maximum size are equal and the queue is unbounded, so the pool never grows
            // past count. Extra tasks wait in the queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor( count, count, 60, TimeUnit.SECONDS,
                                                                  new LinkedBlockingQueue<Runnable>(), threadFactory );
            // Core threads also end after 60 idle seconds, so an idle pool holds no threads.
            executor.allowCoreThreadTimeOut( true );
            // The wrapper hides the ThreadPoolExecutor setters, so callers cannot resize or
            // reconfigure the pool.
            return Executors.unconfigurableExecutorService( executor );
        }
    }

    /**
     * The default factory.
     */
    private final static ExecutorFactory defaultProvider = new DefaultExecutorFactory();

    /**
     * The currently active factory.
     */
    private static volatile ExecutorFactory provider = defaultProvider;

    /**
     * Provides the currently active factory.
     */
    public static ExecutorFactory get()
    {
        // The field is volatile, so every thread sees the latest assigned factory.
        return provider;
    }
}
