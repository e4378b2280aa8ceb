/*
 * Keeps closed intervals in elapsedMillis and the open one as startedAt plus running, and adds the
 * open interval when read. Every method is synchronized, so one watch can be shared between
 * threads. elapsedRealtime keeps counting during deep sleep and is not moved by changes to the
 * wall clock.
 */
package timing;

import android.os.SystemClock;

/**
 * Measures running time over start/stop intervals, on the elapsed-realtime clock. Stopping keeps
 * the time measured so far, starting again adds to it, and reset clears it and stops. Starting a
 * running watch or stopping a stopped one changes nothing.
 */
public class Stopwatch {
    private long elapsedMillis;
    private long startedAt;
    private boolean running;

    /**
     * A new stopped watch at zero.
     */
    public static Stopwatch getInstance() {
        return new Stopwatch();
    }

    public synchronized void start() {
        if (!running) {
            startedAt = SystemClock.elapsedRealtime();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            // Only this line adds to the total, so time spent running is counted once, when the
            // interval closes.
            elapsedMillis += SystemClock.elapsedRealtime() - startedAt;
            running = false;
        }
    }

    public synchronized void reset() {
        elapsedMillis = 0;
        // startedAt is left as it is, because start overwrites it before it is read again.
        running = false;
    }

    public synchronized boolean isStopped() {
        return !running;
    }

    /**
     * Whole seconds measured so far, including the current interval while running.
     */
    public synchronized long getElapsedSeconds() {
        long millis = elapsedMillis;
        if (running) {
            millis += SystemClock.elapsedRealtime() - startedAt;
        }
        // Truncates: 1,999 ms reads as 1 second.
        return millis / 1000;
    }
}
