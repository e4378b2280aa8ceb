/*
 * Wraps android.util.Log for one tag. Each message is prefixed with a bracketed, comma-joined list
 * of the constructor's extra strings. The constructor works out once the lowest priority that
 * Log.isLoggable accepts for the tag. debug checks against that cached level, while print writes
 * at info level without any check.
 */
package app.logging;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

public class TagLogger {
    private final String prefix, tag;
    private final int level;
    private final GmsLogger logger;

    public TagLogger(String tag, String... prefixItems) {
        int length = prefixItems.length;

        if (length == 0) {
            this.prefix = "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < length; i++) {
                String arg = prefixItems[i];
                if(sb.length() > 1)
                    sb.append(",");
                sb.append(arg);
            }
            sb.append("] ");
            this.prefix = sb.toString();
        }

        this.tag = tag;
        this.logger = new GmsLogger(tag);
        // lowest level that is loggable for the tag, 8 if none is
        int minLevel;
        // Scans from VERBOSE (2) up to ASSERT (7). For example, a tag set to INFO stops the loop
        // at 4, so isLoggable(3) for DEBUG returns false.
        for (minLevel = 2; minLevel <= 7; minLevel++) {
            if (Log.isLoggable(this.tag, minLevel)) {
                break;
            }
        }
        level = minLevel;
    }

    public void debug(String format, Object... args) {
        if(isLoggable(Log.DEBUG))
            Log.d(tag, formatMessage(format, args));
    }

    public void print(String format, Object... args) {
        Log.i(tag, formatMessage(format, args));
    }

    protected String formatMessage(String format, Object... args) {
        // Formatting runs only when arguments are given, so a bare message that contains '%' is
        // logged unchanged. Locale.US keeps number formatting independent of the device locale.
        String msg = (args != null && args.length > 0) ? String.format(Locale.US, format, args) : format;
        return prefix.concat(msg);
    }

    public boolean isLoggable(int type) {
        // The level is fixed at construction, so later changes to the tag's loggable setting are
        // not seen here.
        return level <= type;
    }
}
