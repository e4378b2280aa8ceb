/*
 * Shows the about page: a fixed version label, a build time formatted from a fixed millisecond
 * value, and the instance ID read from the client's preferences. A feedback button opens a mail
 * chooser. Taps on the logo count toward flipping the stored developerMode flag, which tints the
 * logo with the danger colour while it is on. The activity result starts as RESULT_CANCELED and
 * becomes RESULT_OK only when a toggle in this visit switches developer mode on.
 */
package com.lorvavo.alrara.ui.wilma.activities.others;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorvavo.alrara.R;

import app.base.SignInActivity2;
import app.chat.ThemeUtils;
import app.wilma.WilmaClient2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutScreen extends SignInActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_about_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.title_activity_about_screen);
        toolbar.setNavigationIcon(R.drawable.ic_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WilmaClient2 client = WilmaClient2.getInstance(this);

        TextView version = findViewById(R.id.version);
        TextView iid = findViewById(R.id.wipd_field);
        TextView compiled = findViewById(R.id.compiled);
        ImageView imageView = findViewById(R.id.imageView);

        final Date date = new Date(1661340351531L);
        // SimpleDateFormat uses the device's default time zone, so the shown build time shifts
        // with the user's zone.
        final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        compiled.setText(dateFormat.format(date));

        version.setText("1.0.9 (463)");
        // If no ID was ever stored, the error_iid string is shown instead.
        iid.setText(client.getPreferences().getString("AlraRaInstance_UUID", getString(R.string.error_iid)));

        Button button = findViewById(R.id.report);
        button.setOnClickListener(view -> {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
            // addresses.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:info@company.example"));
            startActivity(Intent.createChooser(intent, "Send feedback"));
        });

        // Single-element arrays serve as mutable holders because the click lambda can only capture
        // effectively final locals; they live only as long as this activity, so the tap count
        // restarts at 0 on each open.
        final boolean[] developerMode = {client.getPreferences().getBoolean("developerMode", false)};
        final int[] count = {0};

        if (developerMode[0]) {
            Drawable drawable = imageView.getDrawable();
            // mutate() gives this ImageView its own drawable state, so the colour filter does not
            // spread to other uses of the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
            imageView.setImageDrawable(drawable);
        }

        setResult(Activity.RESULT_CANCELED);

        // Every twelfth tap on the logo toggles developer mode
        imageView.setOnClickListener(view -> {
            // count runs from 0 to 11: taps 1 to 11 only increment it, and tap 12 sees 11,
            // toggles, and resets it to 0.
            if (count[0] == 11) {
                client.getPreferences().edit().putBoolean("developerMode", !developerMode[0]).apply();
                developerMode[0] = !developerMode[0];

                if (developerMode[0]) {
                    Drawable drawable = imageView.getDrawable();
                    drawable = drawable.mutate();
                    drawable.setColorFilter(getResources().getColor(R.color.colorDanger), PorterDuff.Mode.SRC_IN);
                    imageView.setImageDrawable(drawable);
                    setResult(Activity.RESULT_OK);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    // Turning the mode off reloads the logo resource rather than clearing the
                    // filter, which restores the untinted image.
                    imageView.setImageResource(R.drawable.ic_wilmapluslogo);
                }
                count[0] = 0;
            } else {
                count[0]++;
            }
        });
    }
}
