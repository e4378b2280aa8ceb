/*
 * A Future completed by hand: setValue stores a result once, wakes threads blocked in get on the
 * object's monitor, and then calls the registered callbacks outside the lock. cancel and setValue
 * contend for the same monitor, so only the first of them takes effect and the other returns
 * false.
 */
package app.async;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SettableFuture<T> implements Promise<T> {
    private final List<Callback<T>> listeners = new LinkedList<Callback<T>>();
    private volatile T value;
    private volatile Throwable failure;
    private boolean completed;
    private boolean cancelled;

    private void notifyListeners() {
        List<Callback<T>> callbacks;
        synchronized (this) {
            // Copying the list under the lock lets the callbacks run without holding the monitor,
            // and they iterate over a snapshot of the list.
            callbacks = new LinkedList<Callback<T>>(listeners);
        }
        for (Callback<T> callback : callbacks) {
            notifyListener(callback);
        }
    }

    private void notifyListener(Callback<T> callback) {
        // Failure takes precedence: when it is set, callbacks get an ExecutionException wrapping
        // it, and the value is ignored.
        if (failure != null) {
            callback.onFailure(new ExecutionException(failure));
        } else {
            callback.onSuccess(value);
        }
    }

    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (completed || cancelled)
            return false;

        cancelled = true;
        notifyAll();
        return true;
    }

    public boolean setValue(T value) {
        synchronized (this) {
            if (completed || cancelled)
                return false;

            this.value = value;
            this.completed = true;

            notifyAll();
        }
        notifyListeners();
        return true;
    }

    public synchronized T get() throws InterruptedException, ExecutionException {
        // The loop re-checks its condition after each wake-up, and the notifyAll in cancel or
        // setValue ends the wait.
        while (!completed && !cancelled)
            wait();

        if (cancelled)
            throw new CancellationException();

        if (failure != null)
            throw new ExecutionException(failure);

        return value;
    }

    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        long start = System.currentTimeMillis();
        // For example, a timeout of 2 SECONDS gives 2000 ms, and the loop exits once the future is
        // completed or cancelled, or once 2000 ms have passed since start.
        while (!completed && !cancelled && System.currentTimeMillis() - start < unit.toMillis(timeout))
            wait(unit.toMillis(timeout));

        // A TimeoutException is thrown only when the future is neither completed nor cancelled.
        if (!completed && !cancelled)
            throw new TimeoutException();

        // Completed or cancelled here, so get returns or throws without blocking.
        return get();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized boolean isDone() {
        // Returns false after cancel, because only completed is read.
        return completed;
    }
}
