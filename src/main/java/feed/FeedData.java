/*
 * Singleton that refreshes a measured clock offset from an NTP query each time a network appears.
 */
package feed;

import kotlin.Unit;

import ntp.NtpClock;

/**
 * Keeps the difference between the network (NTP) time and the device clock. It is measured
 * again whenever a network becomes available (ntp.NetworkReceiver), since the device clock may
 * have been changed while offline; a failed query keeps the last known difference.
 */
public class FeedData {
    private static FeedData instance;

    /**
     * Network time minus device time in ms: NTP 1,000,500 against device 1,000,000 gives 500, the
     * device running behind. volatile so the callback's write is seen by other threads.
     */
    private volatile long clockOffset;

    private FeedData() {
    }

    public static synchronized FeedData getInstance() {
        if (instance == null) {
            instance = new FeedData();
        }
        return instance;
    }

    public void onNetworkAvailable() {
        // No context: the network was just reported available, so no connectivity check is made.
        NtpClock.INSTANCE.requestTime(null, time -> {
            if (time != null) {
                clockOffset = time - System.currentTimeMillis();
            }
            return Unit.INSTANCE;
        });
    }
}
