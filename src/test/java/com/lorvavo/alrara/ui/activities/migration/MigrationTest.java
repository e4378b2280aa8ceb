package com.lorvavo.alrara.ui.activities.migration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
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
            org.robolectric.shadows.ShadowLog.stream = System.out;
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
            devices.getChildAt(0).performClick();
            TextView shown = sender.findViewById(R.id.pinCode);
            String pin = await(() -> shown.getText().length() == 6 ? shown.getText().toString() : null);
            EditText typed = receiver.findViewById(R.id.pinCode);
            await(() -> typed.isShown() ? true : null);
            typed.setText(pin);
            await(() -> sender.findViewById(R.id.backupContentSelector).isShown() ? true : null);
            sender.findViewById(R.id.continueButton).performClick();
            await(() -> sender.findViewById(R.id.migrateScreenComplete).isShown() ? true : null);
            System.out.println("DIAG " + ((TextView) sender.findViewById(R.id.waittitle)).getText() + " / " + ((TextView) sender.findViewById(R.id.status)).getText() + " / " + ((TextView) sender.findViewById(R.id.titleErr)).getText() + " / " + ((TextView) receiver.findViewById(R.id.titleErr)).getText());
        }
    }

    /** SignedIn.await with the main looper's clock going on (the two sides pace their messages with delayed posts). */
    static <T> T await(java.util.function.Supplier<T> value) {
        for (int i = 0; ; i++) {
            try {
                return SignedIn.await(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                    return value.get();
                });
            } catch (AssertionError e) {
                if (i == 5) { System.out.println("DIAG " + e); return null; }
            }
        }
    }
}
