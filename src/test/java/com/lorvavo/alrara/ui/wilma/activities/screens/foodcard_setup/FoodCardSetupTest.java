/*
 * Robolectric tests of the food card set-up pager. Before each test, setUp prepares FoodJobs and
 * grants the camera permission so the scan page can open. next taps the continue button and
 * flushes the main looper. show finds the scan fragment among the activity's fragments and hands
 * it a CODE_128 Result, as the scanner would, and scanCard chains these helpers for other tests.
 * The test checks the page index, a disabled continue button before any scan, the masked code on
 * screen, and the decrypted value stored under the account's key.
 */
package com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import app.chat.FoodJobs;
import app.crypto.PreferenceCipher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lorvavo.alrara.R;
import foodcard.FoodCardScanFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/** Job 57: the food card set-up pages, with a scanned card code stored encrypted for the account. */
@RunWith(AppRunner.class)
public class FoodCardSetupTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    public static void next(FoodCardSetup setup) {
        setup.findViewById(R.id.continueButton).performClick();
        // Idling runs the page change and fragment creation, so the next lookup sees the new page.
        ShadowLooper.idleMainLooper();
    }

    /** The card shown to the scan page's camera: the scanner hands over the code, as the dm7 library does. */
    public static FoodCardScanFragment show(FoodCardSetup setup, String code) {
        FoodCardScanFragment scan = null;
        // The scan fragment exists only once its page has been created, which is why next runs
        // first; the last match in the fragment list wins.
        for (Fragment f : setup.getSupportFragmentManager().getFragments()) if (f instanceof FoodCardScanFragment) scan = (FoodCardScanFragment) f;
        // Only the text and the format are given; the raw bytes and result points are null.
        scan.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
        ShadowLooper.idleMainLooper();
        return scan;
    }

    /** The user sets up the food card (the camera allowed): on past the first page, the card scanned, on to store it. */
    public static void scanCard(FoodCardSetup setup, String code) {
        // The permission is granted here too, so callers outside this class do not depend on its
        // @Before.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        next(setup);
        show(setup, code);
        next(setup);
    }

    @Test
    public void scansACardAndStoresIt() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodCardSetup setup = Robolectric.buildActivity(FoodCardSetup.class).setup().get();
            ViewPager2 pager = setup.findViewById(R.id.viewPager);
            next(setup);
            assertEquals(1, pager.getCurrentItem());
            // Continue stays disabled on the scan page until a code has been handed over.
            assertTrue(!setup.findViewById(R.id.continueButton).isEnabled()); // nothing scanned yet
            FoodCardScanFragment scan = show(setup, "4002120031");
            // The screen hides the last three of the ten digits: "4002120031" is shown as
            // "4002120***".
            assertEquals("4002120***", ((TextView) scan.getView().findViewById(R.id.scannedCode)).getText().toString());
            next(setup);
            assertEquals(2, pager.getCurrentItem());
            // The value is stored encrypted under the account's encoded name plus "_foodcard" and
            // is read back through PreferenceCipher.
            String stored = PreferenceCipher.getInstance(setup).getDecrypted(setup, s.account.getEncodedName() + "_foodcard");
            // The stored text must hold both the full code and the format name; the assertion
            // message is the stored string itself.
            assertTrue(stored, stored.contains("4002120031") && stored.contains("CODE_128"));
        }
    }
}
