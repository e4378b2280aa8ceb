/*
 * Checks the About screen's version line and its hidden switch: twelve taps on the logo flip the
 * developerMode preference and set the result code to match the new state.
 */
package com.lorvavo.alrara.ui.wilma.activities.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import app.wilma.WilmaClient2;
import com.lorvavo.alrara.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import testing.AppRunner;

/** Job 75: the About screen; twelve taps on the logo turn developer mode on, twelve more off. */
@RunWith(AppRunner.class)
public class AboutScreenTest {

    /**
     * Reads the flag from the app client's preferences, which gives false when the key was never
     * written.
     */
    private static boolean developerMode() {
        return WilmaClient2.getInstance(RuntimeEnvironment.getApplication()).getPreferences().getBoolean("developerMode", false);
    }

    @Test
    public void twelveTapsOnTheLogoUnlockDeveloperModeAndTwelveMoreLockIt() {
        Activity about = Robolectric.buildActivity(AboutScreen.class).setup().get();
        assertEquals("1.0.9 (463)", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // Eleven taps are one short, so the flag must still be off before the twelfth tap turns it
        // on and sets RESULT_OK.
        for (int i = 0; i < 11; i++) about.findViewById(R.id.imageView).performClick();
        assertFalse(developerMode());
        about.findViewById(R.id.imageView).performClick();
        assertTrue(developerMode());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());

        // The count starts over: another twelve taps turn the flag off again, and the result
        // becomes RESULT_CANCELED.
        for (int i = 0; i < 12; i++) about.findViewById(R.id.imageView).performClick();
        assertFalse(developerMode());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());
    }
}
