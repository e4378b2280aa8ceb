/*
 * Covers the account customization page for a student account. Each switch tap is checked against
 * the string the repo stores for the current user. The timetable colour is set through the
 * picker's sliders, and the class-name switch is shown to turn on only once a fetch succeeds and
 * to stay off when it fails. The dark theme is then checked on a freshly opened main screen. The
 * finally block resets the process-wide default night mode so that later tests do not start dark.
 */
package app.settings3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.SwitchPreference;
import app.chat.ThemeUtils;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.lorvavo.alrara.ui.wilma.activities.screens.HomepageOrderActivity;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.screens.PreferencesActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import testing.AppRunner;
import testing.MainScreen;
import testing.MessagesOnServer;
import testing.SignedIn;

/** Job 67: customize the look: snow off, own timetable colour once colour codes are off, class name on the home page, tab order, dark theme. */
@RunWith(AppRunner.class)
public class CustomizeLookTest {

    @Test
    public void studentTurnsSnowOffPicksATimetableColourAndShowsTheClassName() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "accountcustomize");
            // Tapping accountcustomize replaces the shown page with the customization fragment.
            assertTrue(SettingsScreen.page(settings) instanceof CustomizePreferencesFragment);

            SettingsScreen.tap(settings, "snow");
            // A stored "false" after one tap means snow started on.
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.custSnowflakesKey));

            SwitchPreference colourCodes = SettingsScreen.page(settings).findPreference("colorcodes");
            // Colour codes are turned off only when on, since a second tap would turn them back
            // on. The next line checks that scheduleColor is enabled once they are off.
            if (colourCodes.isChecked()) SettingsScreen.tap(settings, "colorcodes");
            assertTrue(SettingsScreen.page(settings).findPreference("scheduleColor").isEnabled());
            SettingsScreen.tap(settings, "scheduleColor");
            // The picker is read by position: the content view's first child holds the sliders at
            // children 1 to 3 and the confirm button at child 5.
            ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            ((SeekBar) picker.getChildAt(1)).setProgress(0x12);
            ((SeekBar) picker.getChildAt(2)).setProgress(0x34);
            ((SeekBar) picker.getChildAt(3)).setProgress(0x56);
            // Confirming stores the three slider values as hex pairs in order, so 0x12, 0x34 and
            // 0x56 give "#123456".
            picker.getChildAt(5).performClick();
            assertEquals("#123456", s.repo.getCurrentUserString(AuthenticatorService.custScheduleLbgKey));

            SwitchPreference className = SettingsScreen.page(settings).findPreference("classname_homepage");
            // Forcing the switch off first makes the tap below a known off-to-on change.
            if (className.isChecked()) SettingsScreen.tap(settings, "classname_homepage");
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.custHomepageClassnameKey));
            // The switch turns checked only after the class name arrives, so its state is awaited
            // rather than read at once.
            SettingsScreen.tap(settings, "classname_homepage"); // on again once the class name is fetched
            SignedIn.await(() -> className.isChecked() ? true : null);
            assertEquals("true", s.repo.getCurrentUserString(AuthenticatorService.custHomepageClassnameKey));

            SettingsScreen.tap(settings, "homepage_order");
            // Only the started intent is checked; HomepageOrderActivity itself is never built.
            assertEquals(HomepageOrderActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

            // dark theme on, then back on the main screen: the home page tints its icons white
            SettingsScreen.tap(settings, "dark_theme");
            assertEquals("true", s.repo.getCurrentUserString(AuthenticatorService.custDarkKey));
            // Messages are served before the main screen opens, so its home page can load.
            MessagesOnServer.online(s);
            WilmaClient main = MainScreen.open(null);
            android.view.View home = MainScreen.await(() -> MainScreen.fragment(main) != null ? MainScreen.fragment(main).getView() : null);
            assertTrue(ThemeUtils.isDarkMode(main));
            // A non-null colour filter on the calendar icon is how the white tint shows up.
            assertTrue(((ImageView) home.findViewById(R.id.calendarIcon)).getDrawable().getColorFilter() != null);
            MainScreen.check();
        } finally {
            // The night mode is global and outlives the activity, so it is reset even when the
            // test fails.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void theClassNameStaysOffWhenItCannotBeFetched() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            PreferencesActivity settings = SettingsScreen.open();
            SettingsScreen.tap(settings, "accountcustomize");
            SwitchPreference className = SettingsScreen.page(settings).findPreference("classname_homepage");
            if (className.isChecked()) SettingsScreen.tap(settings, "classname_homepage");
            // With the sessions expired, the class-name fetch that the next tap starts fails.
            s.server.expireSessions(); // the fetch of the class name fails
            SettingsScreen.tap(settings, "classname_homepage");
            // The test takes the switch being enabled again as the end of the failed fetch, then
            // checks that it stayed off.
            SignedIn.await(() -> className.isEnabled() ? true : null);
            assertFalse(className.isChecked());
            assertEquals("false", s.repo.getCurrentUserString(AuthenticatorService.custHomepageClassnameKey));
        }
    }
}
