/*
 * Opens one private SharedPreferences file and hands it out. The key names its callers use are
 * kept together in PreferenceKeys.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings that belong to no account: the app language, the backend address overrides,
 * the tour flags, the migration flag, the fetched assignments and whatever free keys its users add
 * (showcase flags, weather records, homework order). They live in one preferences file, whose
 * name carries the "wplusfs" marker BackupCollector copies to a new phone.
 */
public class PreferenceStore {

    /**
     * Renaming the file would leave existing settings behind in the old file and drop the marker
     * that the backup copy looks for.
     */
    private static final String PREFERENCES_NAME = "wplusfs";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        // MODE_PRIVATE makes the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Callers read and write directly on the returned preferences. The store adds no caching and
     * no defaults.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Key names in the file. Changing one makes the value stored under the old name unreachable.
     */
    public static class PreferenceKeys {
        /** Overrides the backend (WBP) address; set in developer tools. */
        public static String wbpUrlKey = "wbp_url";
        /** Overrides the push-notification (WNS) address; set in developer tools. */
        public static String wnsUrlKey = "wns_url";
        /** "default" follows the system; otherwise a language code such as "fi" or "en". */
        public static String LANGUAGE = "language";
        /**
         * Flags recording whether the tours were shown. The value format is set by the callers
         * that write them.
         */
        public static String TOUR_SEEN = "tour_seen";
        public static String PRINT_TOUR_SEEN = "print_tour_seen";
        /** "true" shows the exit item in the navigation drawer, anything else hides it. */
        public static String navExitEnabledKey = "nav_exit_enabled";
        /** JSON list of the assignments the sync fetched; the home page shows the unfinished ones. */
        public static String ASSIGNMENTS = "assignments";
        /**
         * Set once the migration has run, so it is not run again.
         */
        public static String MIGRATION_DONE = "migration_done";
    }
}
