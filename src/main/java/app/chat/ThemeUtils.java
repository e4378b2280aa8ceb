/*
 * Applies the stored theme name and dark-mode flag to a context, and tints icons white. applyTheme
 * gets the name from getThemeName, sets one of three styles, and sets the app-wide night mode.
 * Because setTheme is involved, applyTheme should run before the context creates its views.
 */
package app.chat;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.android.material.tabs.TabLayout;

import account.AccountRepository;

public class ThemeUtils {
    public static void applyTheme(Context context) {
        AccountRepository accountRepository = AccountRepository.getInstance(context);
        boolean isDark = false;
        String theme = getThemeName(context);

        try {
            // Any exception while reading the flag leaves isDark false, so night mode then follows
            // the system.
            isDark = accountRepository.getCurrentUserString(AuthenticatorService.custDarkKey).equals("true");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Names other than "classic" and "white", including "basic", get the default style.
        if (theme.equals("classic")) {
            context.setTheme(R.style.ClassicAppTheme);
        } else if (theme.equals("white")) {
            context.setTheme(R.style.GWhiteAppTheme);
        } else {
            context.setTheme(R.style.AppCloneTheme);
        }

        AppCompatDelegate.setDefaultNightMode(isDark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Returns the stored theme name, or "basic". A stored "true" or "false" is rewritten as
     * "basic" and saved, so "false" becomes "basic". On any exception, "basic" is returned and
     * also saved when at least one account exists.
     */
    public static String getThemeName(Context context) {
        AccountRepository accountRepository = AccountRepository.getInstance(context);
        String theme = "basic";

        try {
            // index 19 holds the theme setting
            String accTheme = accountRepository.getCurrentUserValue(19);

            if (accTheme.equals("true") || accTheme.equals("false")) {
                accTheme = "basic";
                accountRepository.setKeyValueByIndex(19, accTheme);
            }

            theme = accTheme;
        } catch (Exception e) {
            e.printStackTrace();
            if (accountRepository.hasAccounts()) {
                accountRepository.setKeyValueByIndex(19, theme);
            }
        }

        return theme;
    }

    /**
     * Tests the night bit of the current resource configuration, which reflects the night mode
     * actually in effect rather than the stored flag.
     */
    public static boolean isDarkMode(Context context) {
        return ((context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    public static void tintImageWhite(ImageView imageView) {
        // mutate() gives this view its own drawable state, so the white filter does not spread to
        // other users of the same drawable.
        final Drawable upArrow = imageView.getDrawable().mutate();
        // SRC_IN keeps the icon's alpha shape and paints every visible pixel white.
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(upArrow);
    }

    /**
     * Same tint as tintImageWhite, applied to the tab icon; the tab is returned so calls can be
     * chained.
     */
    public static TabLayout.Tab tintTabWhite(TabLayout.Tab tab) {
        final Drawable upArrow = tab.getIcon().mutate();
        upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        tab.setIcon(upArrow);
        return tab;
    }
}
