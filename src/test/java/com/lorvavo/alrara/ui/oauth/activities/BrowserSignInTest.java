/*
 * Drives the browser sign-in flow under Robolectric. A signed-in user's login tunnel shows a code,
 * the authentication screen's add button starts the QR scanner, and a made-up scan result is
 * handed to the scanner's handleResult. Each test opens a SignedIn session, and where needed a
 * LoginTunnelStandIn, in try-with-resources so both are closed afterwards. The camera permission
 * is granted before the scanner is built. Every scan waits until the scanner's progressDialog is
 * no longer showing, so the scanner is ready before handleResult is called. The last test takes
 * the denied-permission path without a tunnel.
 */
package com.lorvavo.alrara.ui.oauth.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.lorvavo.alrara.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.server.LoginTunnelStandIn;
import testing.AppRunner;
import testing.SignedIn;

/** Job 76: a web browser is signed in: the phone scans the browser's QR code and hands it an encrypted session. */
@RunWith(AppRunner.class)
public class BrowserSignInTest {

    /**
     * Wraps the text as a ZXing QR_CODE result, using the text's bytes as the raw bytes and no
     * result points.
     */
    private static Result scan(String text) {
        return new Result(text, text.getBytes(), null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void theScannedBrowserGetsTheServerAndANewSession() throws Exception {
        // The tunnel is built on the server the session signed in to, so the code it shows belongs
        // to that backend. Resources close in reverse order: the tunnel first, then the session.
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026"); LoginTunnelStandIn tunnel = new LoginTunnelStandIn(s.server).install()) {
            s.useBackend();
            // CAMERA is granted before the scanner activity is built, so it does not take the
            // permission-request path tested at the end.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            String code = tunnel.showCode();

            AuthenticationActivity start = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
            start.findViewById(R.id.add).performClick();
            // The click only records the next activity's intent because Robolectric does not
            // launch it, so the scanner is built by hand from that intent.
            Intent next = shadowOf(start).getNextStartedActivity();
            AuthenticationQRScannerActivity scanner = Robolectric.buildActivity(AuthenticationQRScannerActivity.class, next).setup().get();
            SignedIn.await(() -> scanner.progressDialog.isShowing() ? null : true); // the tunnel is open

            scanner.handleResult(scan(code));
            // await keeps polling while received(code) returns null. It returns once the browser
            // side of the tunnel has its payload, a JSON object with server and session fields.
            String received = SignedIn.await(() -> tunnel.received(code));
            JsonObject signIn = JsonParser.parseString(received).getAsJsonObject();
            // The server field is the session's base URL with exactly one trailing slash added.
            assertEquals(s.base + "/", signIn.get("server").getAsString());
            // Only the session's prefix is checked, not the rest of its value.
            assertTrue(signIn.get("session").getAsString().startsWith("Wilma2SID="));
            // Success is reported as a toast. The condition yields true or null because await
            // keeps waiting on null.
            SignedIn.await(() -> scanner.getString(R.string.success_oauth).equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        }
    }

    @Test
    public void aCodeNoBrowserShowsIsRefusedAndScanningGoesOn() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026"); LoginTunnelStandIn tunnel = new LoginTunnelStandIn(s.server).install()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            AuthenticationQRScannerActivity scanner = Robolectric.buildActivity(AuthenticationQRScannerActivity.class).setup().get();
            SignedIn.await(() -> scanner.progressDialog.isShowing() ? null : true);
            // A code that no browser shows must not finish the scanner; the scanner has to offer
            // another scan.
            scanner.handleResult(scan("wrpc:no-such-browser"));
            SignedIn.await(() -> scanner.progressDialog.isShowing() ? null : true);
            // The snackbar is attached somewhere below the content view, so the tree is searched
            // again on every poll until one appears.
            android.view.View bar = SignedIn.await(() -> snackbar(scanner.findViewById(android.R.id.content)));
            assertEquals(scanner.getString(R.string.scan_again), ((android.widget.TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        }
    }

    /**
     * Depth-first search: returns v if it is a SnackbarLayout, otherwise the first match among its
     * children in order. Returns null for a leaf that does not match, or for a group with no
     * match.
     */
    private static android.view.View snackbar(android.view.View v) {
        if (v instanceof com.google.android.material.snackbar.Snackbar.SnackbarLayout) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = snackbar(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void withoutTheCameraTheScannerCloses() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            AuthenticationQRScannerActivity scanner = Robolectric.buildActivity(AuthenticationQRScannerActivity.class).setup().get();
            // Feeds the scanner a denied CAMERA result as the permission prompt would. Without the
            // camera the scanner finishes at once.
            scanner.onRequestPermissionsResult(5, new String[]{Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
            assertTrue(scanner.isFinishing());
        }
    }
}
