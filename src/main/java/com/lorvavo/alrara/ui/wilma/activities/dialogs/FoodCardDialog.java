/*
 * Shows the current account's saved food card as a barcode image at full screen brightness.
 * onCreate reads the card from PreferenceCipher under the account's encoded name plus "_foodcard"
 * and decodes the JSON into a BarcodeResult. BarcodeTask then renders it with ZXing off the main
 * thread and puts the result, or an error icon, into the barcode view. If no card is stored, the
 * activity finishes and opens FoodCardSetup instead. onResume raises the window brightness to
 * full, and onDestroy sets it back from the system brightness setting.
 */
package com.lorvavo.alrara.ui.wilma.activities.dialogs;

import account.AccountRepository;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.barcode.BarcodeResult;

import app.base.SignInActivity2;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.screens.foodcard_setup.FoodCardSetup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import app.crypto.PreferenceCipher;

import com.google.gson.Gson;

public class FoodCardDialog extends SignInActivity2 {
    /**
     * Stays null when no card is stored; BarcodeTask then fails inside its outer try and shows the
     * error icon.
     */
    private BarcodeResult foodCard = null;

    private ImageView barcodeImage;
    private ImageView closeButton;
    private TextView titleView;

    private View loadingView;
    private AccountRepository sessionStore;


    /**
     * barcodeImage is looked up here, after setContentView, because BarcodeTask.onPostExecute
     * writes to it.
     */
    private void loadBarcode() {
        barcodeImage = findViewById(R.id.barcode);
        new BarcodeTask().execute(foodCard);
    }

    /**
     * Encodes on a background thread; onPostExecute runs on the main thread, where views can be
     * changed.
     */
    private class BarcodeTask extends AsyncTask<BarcodeResult, Bitmap, Bitmap> {

        @Override
        protected Bitmap doInBackground(BarcodeResult... barcodes) {
            try {
                BitMatrix bitMatrix;
                try {
                    // The requested width is always 700 pixels, and the height is 700 for QR codes
                    // and 90 for any other format, so a linear barcode becomes a 700 by 90 strip.
                    bitMatrix = new MultiFormatWriter().encode(
                            barcodes[0].getText(),
                            barcodes[0].getFormat(),
                            700, barcodes[0].getFormat() == BarcodeFormat.QR_CODE ? 700 : 90 , null
                    );
                } catch (IllegalArgumentException e) {
                    // Unsupported format
                    return null;
                }

                // Each matrix cell becomes one ARGB pixel, stored row by row at index y times
                // width plus x: black where the cell is set, white elsewhere.
                int bitMatrixWidth = bitMatrix.getWidth();
                int bitMatrixHeight = bitMatrix.getHeight();
                int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];
                for (int y = 0; y < bitMatrixHeight; y++) {
                    int offset = y * bitMatrixWidth;
                    for (int x = 0; x < bitMatrixWidth; x++) {
                        pixels[offset + x] = bitMatrix.get(x, y) ?
                                Color.BLACK : Color.WHITE;
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight,
                        Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, 700, 0, 0, bitMatrixWidth, bitMatrixHeight);
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The loading view is hidden whether or not a bitmap was produced.
            loadingView.setVisibility(View.GONE);

            try {
                // A null bitmap, from an unsupported format or any other encode failure, shows
                // ic_qr_error instead.
                if (bitmap != null) {
                    barcodeImage.setImageBitmap(bitmap);
                } else {
                    barcodeImage.setImageResource(R.drawable.ic_qr_error);
                }
                barcodeImage.setVisibility(View.VISIBLE);
            } catch(Exception e) {

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_LAYOUT_NO_LIMITS lets the window draw outside the normal screen bounds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        sessionStore = AccountRepository.getInstance(this);

        // The key is per account: the account's encoded name with a "_foodcard" suffix.
        String keyName = sessionStore.getCurrentAccount().getEncodedName() + "_foodcard";

        if (PreferenceCipher.getInstance(this).contains(this, keyName)) {
            String foodCardStr = PreferenceCipher.getInstance(this).getDecrypted(this, keyName);
            Gson mapper = new Gson();
            foodCard = mapper.fromJson(foodCardStr, BarcodeResult.class);
        } else {
            // No stored card: the setup screen replaces this one, but onCreate still runs on
            // below, so the layout is set and the task is started with a null card.
            finish();
            startActivity(new Intent(FoodCardDialog.this, FoodCardSetup.class));
        }

        setContentView(R.layout.activity_foodcard_dialog);
        // Taps that reach the root view close the dialog unless the root's own id is R.id.dialog.
        findViewById(R.id.root).setOnClickListener(v -> {
            if (v.getId() != R.id.dialog) {
                finish();
            }
        });

        closeButton = findViewById(R.id.close);
        titleView = findViewById(R.id.title);
        loadingView = findViewById(R.id.loading);

        closeButton.setOnClickListener(view -> finish());
        loadBarcode();
    }

    @Override
    protected void onDestroy() {

        try {
            // The system brightness setting is read and written into the window's brightness; if
            // the setting is missing, the stack trace is printed and the window keeps full
            // brightness.
            int startBrightness = android.provider.Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = startBrightness;
            getWindow().setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the window to full brightness each time the activity comes to the front; onDestroy
        // sets it back.
        lp.screenBrightness = (float) 1;
        getWindow().setAttributes(lp);

    }
}
