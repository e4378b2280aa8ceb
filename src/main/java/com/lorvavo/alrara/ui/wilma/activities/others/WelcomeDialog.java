/*
 * Shows a full-screen welcome prompt that the user must answer with one of two buttons, because
 * back presses are ignored. Skip records the skip through ShowcasePrefs and leaves
 * RESULT_CANCELED. Yes marks the welcome showcase as shown and returns RESULT_OK.
 */
package com.lorvavo.alrara.ui.wilma.activities.others;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lorvavo.alrara.R;

import app.base.SignInActivity2;
import app.chat.ShowcasePrefs;

public class WelcomeDialog extends SignInActivity2 {

    private Button yesButton;
    private Button skipButton;

    /**
     * Left empty, so the back key cannot close the dialog without a choice.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges, so the layout can
        // draw behind the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_welcome_dialog);
        // Cancelled is the default result; only the yes button replaces it.
        setResult(RESULT_CANCELED);
        yesButton = findViewById(R.id.yes);
        skipButton = findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowcasePrefs.markSkipped(WelcomeDialog.this);
                finish();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowcasePrefs.markShowcaseShown(ShowcasePrefs.ShowcaseIds.welcomeId, WelcomeDialog.this);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
