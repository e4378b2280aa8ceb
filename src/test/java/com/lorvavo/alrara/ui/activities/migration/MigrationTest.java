package com.lorvavo.alrara.ui.activities.migration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testing.AppRunner;
import testing.SignedIn;

/** Jobs 64-65: the new phone offers itself over Wi-Fi Direct from the sign-in hub; the old phone finds it. */
@RunWith(AppRunner.class)
public class MigrationTest {

    @Test
    public void theOldPhoneFindsTheNewPhone() throws Exception {
        try (SignedIn s = SignedIn.as("guardian", "Guardian-2026")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LoginActivity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
            hub.findViewById(R.id.migrate).performClick();
            Intent intent = shadowOf(hub).getNextStartedActivity();
            MigrationActivity receiver = Robolectric.buildActivity(MigrationActivity.class, intent).setup().get();
            for (int i = 0; i < 3; i++) {
                receiver.findViewById(R.id.continueButton).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            MigrationClientActivity sender = Robolectric.buildActivity(MigrationClientActivity.class).setup().get();
            sender.findViewById(R.id.permisison).performClick();
            RecyclerView devices = sender.findViewById(R.id.devicesList);
            shadowOf(Looper.getMainLooper()).idle();
            SignedIn.await(() -> devices.getAdapter() != null && devices.getAdapter().getItemCount() > 0 ? true : null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
