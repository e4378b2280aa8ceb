/*
 * Shows a full-screen dialog that fetches the signed-in user's QR code from the server and draws
 * it as an image. onCreate reads the stored session and then does one of two things: it sends the
 * user to SettingsDialog when no active provider is set, or it starts refreshFoodCard, which shows
 * the loading view and calls fetchFoodCard. A successful response is encoded off the main thread
 * by QrCodeBitmapTask, whose onPostExecute hides the loading view and shows either the QR image or
 * an error icon. An auth-required or invalid-token error logs in again with the stored username
 * and password, saves the new session and repeats the fetch. Other failures show a timed retry
 * dialog that calls refreshFoodCard. Screen brightness is forced to full in onResume and copied
 * back from the system setting in onDestroy.
 */
package com.lorvavo.alrara.ui.ceepos.activities;

import account.AccountRepository;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import api.AuthApi;

import app.auth.LoginSession;
import app.auth2.AuthErrors;
import app.base.SignInActivity2;
import app.model4.ErrorResponse;
import app.model4.QrCodeResponse;
import app.session.SessionDialogs;
import app.wilma.WilmaClient2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.api.auth.AuthenticatorService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import requests.AuthRequest;

import java.util.HashMap;

public class QRCodeFoodCardDialog extends SignInActivity2 {

    private AuthApi apiService;
    /**
     * Session decoded from the store under ceeposAuthKey. It supplies the user id, session id,
     * provider and credentials for both the QR request and the re-login, and after a re-login it
     * is updated and written back under the same key.
     */
    private LoginSession authData;
    private AccountRepository authStore;
    private TextView titleView;
    private ImageView barcodeView;
    private ImageView closeButton;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the root
        // view can cover the whole screen behind the dialog.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        authStore = AccountRepository.getInstance(this);
        setContentView(R.layout.activity_foodcard_dialog);
        // Any click that reaches the root view finishes the activity, so tapping the area around
        // the dialog dismisses it.
        findViewById(R.id.root).setOnClickListener((v) -> {
            if (v.getId() != R.id.dialog) {
                finish();
            }
        });
        closeButton = findViewById(R.id.close);
        titleView = findViewById(R.id.title);
        loadingView = findViewById(R.id.loading);
        apiService = WilmaClient2.signedRequest.create(AuthApi.class);
        // authData is used below without a null check, so a session JSON must already be stored
        // under this key when this activity starts.
        authData = new Gson().fromJson(authStore.getCurrentUserString(AuthenticatorService.ceeposAuthKey), LoginSession.class);
        closeButton.setOnClickListener((v) -> {
            finish();
        });
        // With an empty active provider the QR request cannot be made, so the user is sent to
        // SettingsDialog and this activity closes without any network call.
        if (authData.getUserInfo().getActiveProvider().isEmpty()) {
            startActivity(new Intent(this, SettingsDialog.class));
            finish();
        } else {
            refreshFoodCard();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Copies the system brightness setting back into the window to undo the full
            // brightness set in onResume. If the setting is missing, the exception is caught and
            // the window keeps its current value.
            float brightness = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS
            );
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.screenBrightness = brightness;
            getWindow().setAttributes(layoutParams);
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Used for the first load and for every retry: it looks up the barcode view again and shows
     * the spinner before the request goes out.
     */
    private void refreshFoodCard() {
        barcodeView = findViewById(R.id.barcode);
        loadingView.setVisibility(View.VISIBLE);
        fetchFoodCard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 1 is the top of the window's 0..1 brightness range. It is reapplied every time the
        // activity returns to the foreground, and onDestroy reverses it.
        layoutParams.screenBrightness = 1;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * The retry dialog takes a map, so the message is wrapped in a single entry keyed "Exception".
     * A null message is stored as a null value, which HashMap allows.
     */
    private HashMap<String, String> buildExceptionMap(String message) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Exception", message);
        return map;
    }

    private void fetchFoodCard() {
        // The request is keyed by user id, active provider and session id from authData. Retrofit
        // on Android delivers the callbacks on the main thread, so they can touch views directly.
        apiService.fetchQrCode(authData.getAuthResponse().getUserId(), authData.getUserInfo().getActiveProvider(), authData.getAuthResponse().getSessionId()).enqueue(new Callback<QrCodeResponse>() {
            @Override
            public void onResponse(Call<QrCodeResponse> call, Response<QrCodeResponse> response) {
                if (response.isSuccessful()) {
                    QrCodeResponse qrCodeResponse = response.body();
                    // A null or empty code leaves nothing to draw, so the user is sent to
                    // SettingsDialog instead.
                    if (qrCodeResponse.getQrCode() == null || qrCodeResponse.getQrCode().isEmpty()) {
                        startActivity(new Intent(QRCodeFoodCardDialog.this, SettingsDialog.class));
                        finish();
                    } else {
                        // The title shows the second colon-separated part of the code, so
                        // "A:1234:X" shows "1234". The code must contain at least one colon.
                        String cardId = qrCodeResponse.getQrCode().split(":")[1];
                        titleView.setText(cardId);
                        (new QrCodeBitmapTask()).execute(qrCodeResponse.getQrCode());
                    }
                } else {
                    // Handle error response
                    ErrorResponse errorResponse = AuthErrors.parseError(response);

                    // Only a parsed error body is acted on; when getError returns null, neither
                    // branch below runs.
                    if (errorResponse.getError() != null) {
                        // An expired session is recognised either by the authRequiredError code or
                        // by a message containing "invalid access token" in any letter case. Those
                        // cases take the re-login path; every other error shows the retry dialog.
                        if (!errorResponse.getError().getCode().equals(AuthErrors.authRequiredError) && !errorResponse.getError().getMessage().toLowerCase().contains("invalid access token")) {
                            loadingView.setVisibility(View.GONE);
                            // Only onRetry does anything: it restarts through refreshFoodCard,
                            // which brings the spinner back. The other callbacks are empty.
                            SessionDialogs.showTimedRetry(getSupportFragmentManager(), QRCodeFoodCardDialog.this.findViewById(android.R.id.content), QRCodeFoodCardDialog.this.buildExceptionMap(errorResponse.getError().getMessage()), new SessionDialogs.SessionCallback() {
                                @Override
                                public void onRetry(View viewFinal) {
                                    QRCodeFoodCardDialog.this.refreshFoodCard();

                                }


                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onPasswordEntered(String password) {

                                }

                                @Override
                                public void onRedirect() {

                                }

                                @Override
                                public void onScheduleMissing() {

                                }
                            });
                        } else {
                            // Session is no longer valid: log in again with the stored credentials
                            apiService.login(new AuthRequest(authData.getUsername(), authData.getPassword())).enqueue(new Callback<app.model4.LoginSession>() {
                                @Override
                                public void onResponse(Call<app.model4.LoginSession> call, Response<app.model4.LoginSession> response) {
                                    // The new auth response replaces the old one inside authData,
                                    // and the whole session is stored again so later launches use
                                    // it. The fetch then repeats with the new session id.
                                    if (response.isSuccessful()) {
                                        authData.setAuthResponse(response.body());
                                        authStore.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, new Gson().toJson(authData));
                                        fetchFoodCard();
                                    } else {
                                        // If the stored credentials are rejected, the session is
                                        // overwritten with an empty string, which
                                        // RegisterActivity's onCreate treats as signed out, and
                                        // the user is sent to SignInActivity.
                                        authStore.setCurrentKeyValue(AuthenticatorService.ceeposAuthKey, "");
                                        finish();
                                        startActivity(new Intent(QRCodeFoodCardDialog.this, SignInActivity.class));
                                    }
                                }

                                @Override
                                public void onFailure(Call<app.model4.LoginSession> call, Throwable t) {
                                    // A network failure during re-login shows the same retry
                                    // dialog. Retrying starts again from the QR fetch, not from
                                    // the login.
                                    loadingView.setVisibility(View.GONE);
                                    SessionDialogs.showTimedRetry(getSupportFragmentManager(), QRCodeFoodCardDialog.this.findViewById(android.R.id.content), QRCodeFoodCardDialog.this.buildExceptionMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                                        @Override
                                        public void onRetry(View viewFinal) {
                                            QRCodeFoodCardDialog.this.refreshFoodCard();
                                        }


                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onPasswordEntered(String password) {

                                        }

                                        @Override
                                        public void onRedirect() {

                                        }

                                        @Override
                                        public void onScheduleMissing() {

                                        }
                                    });
                                }
                            });
                        }
                    }


                }
            }

            @Override
            public void onFailure(Call<QrCodeResponse> call, Throwable t) {
                // Reached when no HTTP response arrived at all; the retry dialog shows the
                // throwable's message.
                loadingView.setVisibility(View.GONE);
                SessionDialogs.showTimedRetry(getSupportFragmentManager(), QRCodeFoodCardDialog.this.findViewById(android.R.id.content), QRCodeFoodCardDialog.this.buildExceptionMap(t.getMessage()), new SessionDialogs.SessionCallback() {
                    @Override
                    public void onRetry(View viewFinal) {
                        QRCodeFoodCardDialog.this.refreshFoodCard();

                    }


                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onPasswordEntered(String password) {

                    }

                    @Override
                    public void onRedirect() {

                    }

                    @Override
                    public void onScheduleMissing() {

                    }
                });
            }
        });
    }

    /**
     * Encodes the QR text into a Bitmap in doInBackground, off the main thread. onPostExecute then
     * runs on the main thread and is the only place that touches views.
     */
    private class QrCodeBitmapTask extends AsyncTask<String, Bitmap, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                BitMatrix matrix = null;
                try {
                    // Asks ZXing for a 700 by 700 QR matrix with default hints. Content it cannot
                    // encode throws IllegalArgumentException, which returns null so the error icon
                    // is shown.
                    matrix = (new MultiFormatWriter()).encode(
                            strings[0],
                            BarcodeFormat.QR_CODE,
                            700,
                            700,
                            null
                    );
                } catch (IllegalArgumentException e) {
                    // Content could not be encoded
                    return null;
                }

                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];

                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        // Each set module becomes opaque black and each unset one opaque white, in
                        // ARGB order.
                        pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, 700, 0, 0, width, height);
                return bitmap;
            } catch (Exception e) {
                // Any other failure also ends with null, which onPostExecute turns into the error
                // icon.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The loading view is hidden whatever the outcome, so a failed encode never leaves the
            // spinner running.
            loadingView.setVisibility(View.GONE);
            try {
                if (bitmap != null) {
                    barcodeView.setImageBitmap(bitmap);
                } else {
                    barcodeView.setImageResource(R.drawable.ic_qr_error);
                }

                barcodeView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                // Ignored
            }
        }
    }
}
