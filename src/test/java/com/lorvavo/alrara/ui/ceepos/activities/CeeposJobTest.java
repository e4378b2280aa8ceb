/*
 * Exercises the food card screens against the routes that FoodJobs points at the session's server:
 * sign-in or registration with activation, provider choice in SettingsDialog, and the QR code
 * dialog. The session is kept as JSON under ceeposAuthKey in the current user's data, and stored
 * reads it back; an empty string there means no session. Each step's result is the next started
 * intent, which the test builds into the following activity itself.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.auth.LoginSession;
import app.chat.FoodJobs;
import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/** Job 59: the payment food card: sign in, pick the school, show its live QR code. */
@RunWith(AppRunner.class)
public class CeeposJobTest {

    @Before
    public void setUp() {
        FoodJobs.setUp();
    }

    /**
     * Copies the ARGB pixels row by row, using the width as stride, and feeds them through a
     * luminance source and HybridBinarizer to a MultiFormatReader. If no code is found, decode
     * throws a checked NotFoundException, hence throws Exception.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    static LoginSession stored(SignedIn s) {
        // Parses the JSON stored under ceeposAuthKey into a LoginSession. The tests call it only
        // after a sign-in has stored one.
        return new Gson().fromJson(s.repo.getCurrentUserString(AuthenticatorService.ceeposAuthKey), LoginSession.class);
    }

    @Test
    public void signsInPicksASchoolAndShowsTheQrCode() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
            ((EditText) signIn.findViewById(R.id.username)).setText("aino@school.example");
            ((EditText) signIn.findViewById(R.id.password)).setText("Lunch-2026");
            signIn.findViewById(R.id.report).performClick();
            // Sign-in runs in the background, so the test polls for the forward. The stored first
            // name shows the session was saved by the time SettingsDialog is started.
            Intent settings = SignedIn.await(() -> Shadows.shadowOf(signIn).getNextStartedActivity());
            assertEquals(SettingsDialog.class.getName(), settings.getComponent().getClassName());
            assertEquals("Aino", stored(s).getUserInfo().getFirstName());

            // SettingsDialog is built from the forwarded intent so it gets whatever the sign-in
            // passed along.
            SettingsDialog dialog = Robolectric.buildActivity(SettingsDialog.class, settings).setup().get();
            FoodJobs.tapRow(dialog.findViewById(R.id.providerList), "North school");
            // The provider choice is saved in the background, so the test polls until the stored
            // session names s-north.
            SignedIn.await(() -> "s-north".equals(stored(s).getUserInfo().getActiveProvider()) ? true : null);

            QRCodeFoodCardDialog qr = Robolectric.buildActivity(QRCodeFoodCardDialog.class).setup().get();
            ImageView code = qr.findViewById(R.id.barcode);
            // The code image is set later, so each probe idles the main looper until the ImageView
            // holds a BitmapDrawable.
            Bitmap bitmap = SignedIn.await(() -> {
                ShadowLooper.idleMainLooper();
                return code.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) code.getDrawable()).getBitmap() : null;
            });
            String card = ((TextView) qr.findViewById(R.id.title)).getText().toString();
            // The title shows a nine-digit card number. The payload must begin with that number
            // between CEEPOS: markers, so card 123456789 gives a prefix of CEEPOS:123456789: and
            // the rest may vary.
            assertTrue(card, card.matches("\\d{9}"));
            assertTrue(decode(bitmap).startsWith("CEEPOS:" + card + ":"));
        }
    }

    @Test
    public void registersAndSignsInOnlyWithTheMailedCode() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            ((EditText) register.findViewById(R.id.firstname)).setText("Eino");
            ((EditText) register.findViewById(R.id.lastname)).setText("Laine");
            ((EditText) register.findViewById(R.id.username)).setText("eino@school.example");
            ((EditText) register.findViewById(R.id.password)).setText("Porridge-77");
            ((EditText) register.findViewById(R.id.pincode)).setText("1234");
            ((EditText) register.findViewById(R.id.pnum)).setText("040 765 4321");
            register.findViewById(R.id.report).performClick();
            Intent activate = SignedIn.await(() -> Shadows.shadowOf(register).getNextStartedActivity());
            assertEquals(ActivateActivity.class.getName(), activate.getComponent().getClassName());

            ActivateActivity activation = Robolectric.buildActivity(ActivateActivity.class, activate).setup().get();
            ((EditText) activation.findViewById(R.id.activationCode)).setText("000000");
            activation.findViewById(R.id.report).performClick();
            SignedIn.await(() -> activation.findViewById(R.id.report).isEnabled() && activation.findViewById(R.id.progressBar2).getVisibility() != android.view.View.VISIBLE ? true : null);
            assertEquals(null, Shadows.shadowOf(activation).getNextStartedActivity()); // a wrong code signs nobody in
            assertEquals("", s.repo.getCurrentUserString(AuthenticatorService.ceeposAuthKey));

            ((EditText) activation.findViewById(R.id.activationCode)).setText(stubs.server.FoodCardRoutes.activationCode(s.server, "eino@school.example"));
            activation.findViewById(R.id.report).performClick();
            Intent settings = SignedIn.await(() -> Shadows.shadowOf(activation).getNextStartedActivity());
            assertEquals(SettingsDialog.class.getName(), settings.getComponent().getClassName());
            // The stored session carries the last name typed on the registration form.
            assertEquals("Laine", stored(s).getUserInfo().getLastName());
        }
    }

    @Test
    public void aWrongPasswordStoresNoSession() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            FoodJobs.pointAtStandIn(s);
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
            ((EditText) signIn.findViewById(R.id.username)).setText("aino@school.example");
            ((EditText) signIn.findViewById(R.id.password)).setText("lunch-2026");
            signIn.findViewById(R.id.report).performClick();
            // The hidden progress bar marks the finished request. Only then are the missing
            // forward and the empty session meaningful.
            SignedIn.await(() -> signIn.findViewById(R.id.progressBar2).getVisibility() != android.view.View.VISIBLE ? true : null);
            assertEquals(null, Shadows.shadowOf(signIn).getNextStartedActivity());
            assertEquals("", s.repo.getCurrentUserString(AuthenticatorService.ceeposAuthKey));
        }
    }
}
