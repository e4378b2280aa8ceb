/*
 * Trampoline activity: it copies the launching intent's data and extras onto an explicit
 * MainActivity intent, starts it in a cleared task and finishes itself, so it never stays in the
 * back stack.
 */
package com.lorvavo.alrara.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Start entry of the app. It shows only the launcher theme's window background and forwards to
 * MainActivity in a fresh task, so a restart (after a language change or a data restore) drops
 * every screen that was open and builds the app again from its real start.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An explicit intent, so the launching intent's action and component are not carried over;
        // only data and extras are copied.
        Intent start = new Intent(this, MainActivity.class);
        // Whatever the launching intent carried (a deep link, extras from a shortcut) is passed
        // on unchanged to MainActivity.
        Intent launch = getIntent();
        if (launch != null) {
            if (launch.getData() != null) {
                start.setData(launch.getData());
            }
            if (launch.getExtras() != null) {
                start.putExtras(launch.getExtras());
            }
        }
        // NEW_TASK with CLEAR_TASK clears the task, so back from MainActivity leaves the app
        // instead of returning to a screen from before the restart.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(start);
        // Ends this activity right away rather than leaving it to the task clear.
        finish();
    }
}
