/*
 * Applies the stored language choice to Android resources in one of two ways. chosenLocale reads
 * the preference and returns null when the system language applies. wrap builds a separate
 * configuration context for attachBaseContext and leaves the base context untouched. apply
 * rewrites the given context's resources in place and the process default locale. When no language
 * is chosen, apply falls back to systemLocale, so switching back to "default" undoes an earlier
 * choice.
 */
package app.chat;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import prefs.PreferenceStore;

/**
 * Puts the app language chosen in the advanced settings (PreferenceStore LANGUAGE: "default",
 * "fi" or "en") into a screen's resources. "default" follows the system language.
 */
public class ThemeStore {

    /**
     * Null for "default" or no choice.
     */
    private static Locale chosenLocale(Context context) {
        String language = new PreferenceStore(context).getPreferences().getString(PreferenceStore.PreferenceKeys.LANGUAGE, "default");
        if (language == null || language.isEmpty() || language.equals("default")) {
            return null;
        }
        // new Locale("fi") is a language-only locale with no country part.
        return new Locale(language);
    }

    private static Locale systemLocale() {
        // The configuration comes from Resources.getSystem() and not from the context, because the
        // context's resources may already carry an earlier chosen language.
        Configuration system = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return system.getLocales().get(0);
        }
        return system.locale;
    }

    /**
     * For attachBaseContext: a context whose resources use the chosen language, or the given one
     * unchanged when the system language applies.
     */
    public Context wrap(Context base) {
        Locale locale = chosenLocale(base);
        if (locale == null) {
            return base;
        }
        // Copying the current configuration keeps density, orientation and the other settings;
        // only the locale is replaced.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * Switches the context's resources, and the default locale used for dates and numbers, to the
     * chosen language, or back to the system one.
     */
    public void apply(Context context) {
        Locale locale = chosenLocale(context);
        if (locale == null) {
            locale = systemLocale();
        }
        // Locale.setDefault changes the default for the whole process, not only for this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
