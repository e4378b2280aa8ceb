/*
 * Three buttons each start another sign-in activity on top of this one. The hub keeps no state and
 * never finishes itself, so back from any of those screens returns here.
 */
package com.lorvavo.alrara.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.migration.MigrationActivity;

/**
 * The sign-in hub: the main screen opens it when there is no account, and the account
 * authenticator's "add account" returns it. It leads to the server picker (then the password or
 * OIDC sign-in), to the QR scanner (a parent's or child's sign-in code) and to receiving the
 * accounts of an old phone.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Each listener builds a fresh explicit intent without extras, so the started screen
        // decides everything on its own.
        findViewById(R.id.selectServer).setOnClickListener(v ->
                startActivity(new Intent(this, WilmaSelectServerActivity.class)));
        findViewById(R.id.scanQr).setOnClickListener(v ->
                startActivity(new Intent(this, QRScanner.class)));
        findViewById(R.id.migrate).setOnClickListener(v ->
                startActivity(new Intent(this, MigrationActivity.class)));
    }
}
