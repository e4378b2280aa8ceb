/*
 * Checks the food card dialog in two steps. Opened with no saved card, the dialog finishes and
 * starts FoodCardSetup. Once the setup screen has scanned a card number, a second dialog draws
 * that number as a barcode image. The drawn bitmap is decoded again with ZXing's
 * MultiFormatReader, so the test compares decoded text rather than pixels. FoodJobs.setUp runs
 * before every test.
 */
package com.lorvavo.alrara.ui.wilma.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import app.chat.FoodJobs;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetup;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetupTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/** Job 58: the food card shown as a barcode that reads back as the card's code; without a card, its set-up first. */
@RunWith(AppRunner.class)
public class FoodCardDialogTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    @Test
    public void withoutACardTheSetUpScansItAndThenItIsDrawnAsABarcode() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodCardDialog none = Robolectric.buildActivity(FoodCardDialog.class).setup().get();
            assertTrue(none.isFinishing());
            Intent setUp = Shadows.shadowOf(none).getNextStartedActivity();
            assertEquals(FoodCardSetup.class.getName(), setUp.getComponent().getClassName());
            // The card is saved through the setup screen's own scan path, which is what lets the
            // second dialog stay open instead of finishing.
            FoodCardSetupTest.scanCard(Robolectric.buildActivity(FoodCardSetup.class, setUp).setup().get(), "4002120031");

            FoodCardDialog dialog = Robolectric.buildActivity(FoodCardDialog.class).setup().get();
            ImageView barcode = dialog.findViewById(R.id.barcode);
            // The barcode is drawn after setup returns. Each poll idles the main looper so posted
            // work runs, and returns null until the ImageView holds a BitmapDrawable.
            Bitmap bitmap = SignedIn.await(() -> {
                ShadowLooper.idleMainLooper();
                return barcode.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) barcode.getDrawable()).getBitmap() : null;
            });
            // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
            // RGBLuminanceSource reads.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // HybridBinarizer turns luminance into black and white. decode throws
            // NotFoundException when no barcode is found, which fails the test.
            Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
            assertEquals("4002120031", read.getText());
        }
    }
}
