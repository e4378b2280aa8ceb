/*
 * Scans a QR code with the camera and routes to a login screen based on its JSON content. The
 * camera runs only with the CAMERA permission; it stops in onPause and restarts in onResume, and a
 * denied request sends the user to LoginActivity. handleResult parses the text. An object with url
 * and username opens BasicLoginActivity. One with username, child_password and childaccount opens
 * ChildLoginActivity, with the password passed through DecodeUtils.decode. Any other content, or a
 * parse failure, shows a toast and scanning resumes.
 */
package com.lorvavo.alrara.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.base.SignInActivity2;
import json.JsonObjectWrapper;
import app.wilma.DecodeUtils;

import com.lorvavo.alrara.R;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;

public class QRScanner extends SignInActivity2 implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        scannerView = findViewById(R.id.qr_scanner);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scannerView.setResultHandler(this);
        // requestPermissions exists only from API 23, hence the guard; request code 5 links this
        // request to onRequestPermissionsResult.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
            }
        } else {
            scannerView.startCamera();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        if (i == 5) {
            // An interrupted request delivers no results
            if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                scannerView.startCamera();
            } else {
                // On a denial the scanner is closed and the login screen is opened in its place.
                finish();
                startActivity(new Intent(QRScanner.this, LoginActivity.class));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the handler and restarts the camera that onPause stopped.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result result) {
        String url = result.getText();
        if (url != null && !url.isEmpty()) {
            try {
                JsonObjectWrapper object = new JsonObjectWrapper(result.getText());
                // The url and username pair is tested first, so an object that also carries the
                // child keys still goes to basic login.
                if (object.has("url") && object.has("username")) {
                    Intent basicLogin = new Intent(this, BasicLoginActivity.class);
                    basicLogin.putExtra("serverurl", object.getString("url"));
                    basicLogin.putExtra("username", object.getString("username"));
                    startActivity(basicLogin);
                } else if (object.has("username") && object.has("child_password") && object.has("childaccount")) {
                    Intent basicLogin = new Intent(this, ChildLoginActivity.class);
                    basicLogin.putExtra("username", object.getString("username"));
                    basicLogin.putExtra("password", DecodeUtils.decode(object.getString("child_password")));
                    startActivity(basicLogin);
                } else {
                    Toast.makeText(this, getString(R.string.wilma_qr_invalid), Toast.LENGTH_SHORT).show();
                    // Setting the handler again and restarting the camera lets the user scan
                    // another code after a rejected one.
                    scannerView.setResultHandler(this);
                    scannerView.startCamera();
                    return;

                }
                // Reached only after one of the login screens has started; the unrecognised branch
                // has already returned.
                finish();
            } catch (JSONException ex) {
                ex.printStackTrace();
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                scannerView.setResultHandler(this);
                scannerView.startCamera();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.wilma_qr_error), Toast.LENGTH_SHORT).show();
                scannerView.setResultHandler(this);
                scannerView.startCamera();
                e.printStackTrace();
            }
        }
    }
}
