/*
 * Opens QRScanner through the sign-in hub's scan button with the camera allowed. Decoded text goes
 * straight to handleResult as a zxing Result, and the test checks which screen follows. A school
 * code with url and username opens BasicLoginActivity with those extras and finishes the scanner.
 * A child code opens ChildLoginActivity with the password decoded back through WilmaClient2.
 * Unknown JSON shows the invalid toast and non-JSON starts nothing, while a refused camera returns
 * to the hub. After each test the controller is paused, stopped and destroyed.
 */
package com.lorvavo.alrara.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import app.wilma.WilmaClient2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lorvavo.alrara.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import testing.AppRunner;

/**
 * Job 10: sign in by scanning a QR code, from the sign-in hub's "scan" button.
 */
@RunWith(AppRunner.class)
public class QRScannerTest {

    /**
     * Kept so leave() can end the lifecycle; null when the test never opened a scanner.
     */
    private ActivityController<QRScanner> controller;

    /** Leaves the screen as the user would, which stops the camera. */
    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the scanner the way the hub does, with the camera allowed. */
    private QRScanner openScanner() {
        // The camera is allowed before the scanner is created, so it starts without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
        hub.findViewById(R.id.scanQr).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(QRScanner.class.getName(), next.getComponent().getClassName());
        // The scanner is built from the hub's own intent, so it gets exactly what the hub passed.
        controller = Robolectric.buildActivity(QRScanner.class, next).setup();
        return controller.get();
    }

    /** The scanner library hands the decoded text to the result handler as a zxing Result. */
    private static void scan(QRScanner scanner, String text) {
        // The raw bytes come from the text, and no result points are given.
        scanner.handleResult(new Result(text, text.getBytes(), null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void schoolCodeOpensPasswordSignInForThatServerAndUser() {
        QRScanner scanner = openScanner();
        scan(scanner, "{\"url\":\"https://school.example\",\"username\":\"teacher\"}");

        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(BasicLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://school.example", next.getStringExtra("serverurl"));
        assertEquals("teacher", next.getStringExtra("username"));
        // After a valid code the scanner finishes, so Back does not return to it.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void childCodeOpensChildSignInWithTheDecodedPassword() {
        QRScanner scanner = openScanner();
        // The password is encoded with the app's own encoder, so the check does not depend on the
        // encoding. The scanner must decode it back to the plain password.
        String encoded = WilmaClient2.getInstance(scanner).encodePassword("Kid-pass-7");
        scan(scanner, "{\"username\":\"aino.laine.5001\",\"child_password\":\"" + encoded + "\",\"childaccount\":true}");

        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ChildLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("aino.laine.5001", next.getStringExtra("username"));
        // The password extra holds the decoded text, not the encoded form from the code.
        assertEquals("Kid-pass-7", next.getStringExtra("password"));
    }

    @Test
    public void unknownOrUnreadableCodeKeepsScanning() {
        QRScanner scanner = openScanner();
        scan(scanner, "{\"hello\":\"world\"}");
        // Valid JSON with none of the known keys shows the invalid-code toast.
        assertEquals(scanner.getString(R.string.wilma_qr_invalid), ShadowToast.getTextOfLatestToast());

        scan(scanner, "not json at all");
        // Neither bad code started a screen, and the scanner stays open to scan again.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void refusedCameraGoesBackToTheSignInHub() {
        // Built directly, without the hub and without granting the camera.
        controller = Robolectric.buildActivity(QRScanner.class).setup();
        QRScanner scanner = controller.get();
        // A denied camera result is delivered to the scanner straight away.
        scanner.onRequestPermissionsResult(5, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(LoginActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scanner.isFinishing());
    }
}
