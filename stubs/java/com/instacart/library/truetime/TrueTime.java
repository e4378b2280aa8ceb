// Stand-in for TrueTime (com.github.instacart:truetime-android, not on Maven Central). The library asks
// an NTP server for the time; no run here reaches another host, so initialize() records the host and
// now() answers with this device's clock.
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static volatile boolean initialized;
    private String ntpHost = "1.us.pool.ntp.org";

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    /**
     * This stub throws only for a null or empty host; the library also throws IOException when the
     * NTP request to that host fails.
     */
    public void initialize() throws IOException {
        if (ntpHost == null || ntpHost.isEmpty()) throw new IOException("no NTP host");
        initialized = true;
    }

    /** The current time; throws IllegalStateException before initialize(), as the library does. */
    public static Date now() {
        if (!initialized) throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        return new Date();
    }
}
