/*
 * Runs both sides of the Wi-Fi Direct move in one Robolectric process. newPhone brings
 * MigrationActivity to its PIN screen, oldPhone opens MigrationClientActivity and taps the first
 * device found, and the test then copies or alters the shown PIN. The sides pace their messages
 * with delayed posts, so every wait goes through this class's await, which moves the main looper
 * clock while polling. Before each test a guardian is signed in. Afterwards the shared
 * WroupService is disconnected before the session closes.
 */
package com.lorvavo.alrara.ui.activities.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.service.WroupService;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.LoginActivity;
import com.lorvavo.alrara.ui.activities.SplashScreen;

import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AndroidKeyStoreStandIn;
import testing.AppRunner;
import testing.SignedIn;

/**
 * Jobs 64 and 65, the two halves of one move: the new phone (the sign-in hub's button) offers itself
 * over Wi-Fi Direct, the old phone finds it, the PIN the old phone shows is typed on the new one,
 * and the old phone's accounts and data go over. Both phones are this process, so what is restored
 * lands on the storage it was collected from.
 */
@RunWith(AppRunner.class)
public class MigrationTest {
    private SignedIn s;

    @Before
    public void signIn() throws Exception {
        // The key store and the fine-location grant come before sign-in. Wi-Fi Direct discovery on
        // Android needs that permission.
        AndroidKeyStoreStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        s = SignedIn.as("guardian", "Guardian-2026");
    }

    @After
    public void close() {
        // getInstance returns a per-application instance that the next test reuses, so it is
        // disconnected here first.
        WroupService.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        s.close();
    }

    @Test
    public void theOldPhoneSendsItsAccountsToTheNewPhone() {
        MigrationActivity receiver = newPhone();
        MigrationClientActivity sender = oldPhone();
        EditText typed = receiver.findViewById(R.id.pinCode);
        await(() -> typed.isShown() ? true : null);
        // Copying the PIN into the field starts the exchange; no button is pressed.
        typed.setText(((TextView) sender.findViewById(R.id.pinCode)).getText());

        // Once the PIN is accepted, the old phone shows its content selector, and continue sends
        // the data.
        await(() -> sender.findViewById(R.id.backupContentSelector).isShown() ? true : null);
        sender.findViewById(R.id.continueButton).performClick();

        // Only after the sender reports completion does the receiver's continue button appear.
        // Tapping it finishes the receiver and restarts through SplashScreen.
        await(() -> sender.findViewById(R.id.migrateScreenComplete).isShown() ? true : null);
        View restart = receiver.findViewById(R.id.continueButton);
        await(() -> restart.isShown() ? true : null);
        restart.performClick();
        assertTrue(receiver.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
        // Both sides share one storage, so the restored account is read through the same
        // repository: one account with its user value 0 and password as before.
        assertEquals(1, s.repo.getAccounts().length);
        assertEquals("Laine Liisa", s.repo.getUserValue(s.repo.getAccounts()[0], 0));
        assertEquals("Guardian-2026", s.repo.getPassword(s.repo.getAccounts()[0]));
    }

    @Test
    public void aWrongPinIsRefusedOnTheNewPhone() {
        MigrationActivity receiver = newPhone();
        MigrationClientActivity sender = oldPhone();
        EditText typed = receiver.findViewById(R.id.pinCode);
        await(() -> typed.isShown() ? true : null);
        int pin = Integer.parseInt(((TextView) sender.findViewById(R.id.pinCode)).getText().toString());
        // Any value but the shown one will do: 123456 becomes 123457, and 499999 becomes 100000
        // instead of 500000.
        typed.setText(String.valueOf(pin == 499999 ? 100000 : pin + 1));
        // The error arrives in the background. The field stays enabled for another try, and the
        // old phone never reaches its content selector.
        await(() -> typed.getError() != null ? true : null);
        assertEquals(receiver.getString(R.string.invalid_pin_code), typed.getError().toString());
        assertTrue(typed.isEnabled());
        assertTrue(!sender.findViewById(R.id.backupContentSelector).isShown());
    }

    @Test
    public void aNewPhoneWithANewerAppIsNotJoined() {
        // Registers a service advertising version_code 464 before the old phone searches, so that
        // is the device found. The old phone then shows the wilma_old_app title and the
        // permissionproblem panel instead of joining.
        WroupService.getInstance(RuntimeEnvironment.getApplication()).registerService("newer", Map.of(
                "package", "com.lorvavo.alrara", "version", "2.0", "version_code", "464", "app_name", "Alrara",
                "platform", "android", "extra", "{}", "instance_id", "newer-phone"), new ServiceRegisteredListener() {
                    @Override public void onSuccessServiceRegistered() { }
                    @Override public void onErrorServiceRegistered(WiFiP2PError error) { }
                });
        MigrationClientActivity sender = oldPhone();
        TextView title = sender.findViewById(R.id.titleErr);
        await(() -> title.getText().toString().equals(sender.getString(R.string.wilma_old_app)) ? true : null);
        assertEquals(View.VISIBLE, sender.findViewById(R.id.permissionproblem).getVisibility());
    }

    /** The sign-in hub's "move accounts" button, then the three slides to the waiting screen. */
    private static MigrationActivity newPhone() {
        LoginActivity hub = Robolectric.buildActivity(LoginActivity.class).setup().get();
        hub.findViewById(R.id.migrate).performClick();
        // The activity is built from the hub's started intent, so any extras the hub adds reach
        // it.
        MigrationActivity receiver = Robolectric.buildActivity(MigrationActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        // Three continue taps, with the looper idled after each, so every slide change lands
        // before the next tap.
        for (int i = 0; i < 3; i++) {
            receiver.findViewById(R.id.continueButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return receiver;
    }

    /** The old phone's move screen: search, then the first phone found is tapped. */
    private static MigrationClientActivity oldPhone() {
        MigrationClientActivity sender = Robolectric.buildActivity(MigrationClientActivity.class).setup().get();
        // The permisison button starts the search. The test waits until the adapter has items and
        // a row is bound, since a RecyclerView with no children has nothing to click.
        sender.findViewById(R.id.permisison).performClick();
        RecyclerView devices = sender.findViewById(R.id.devicesList);
        await(() -> devices.getAdapter() != null && devices.getAdapter().getItemCount() > 0 && devices.getChildCount() > 0 ? true : null);
        devices.getChildAt(0).performClick();
        return sender;
    }

    /** SignedIn.await with the main looper's clock going on (the sides pace their messages with delayed posts); up to 15 s. */
    static <T> T await(Supplier<T> value) {
        // Makes up to three rounds. A timeout from SignedIn.await arrives as AssertionError; it is
        // retried twice and rethrown on the third. Each probe first moves the clock 20 ms so due
        // posts fire.
        for (int i = 0; ; i++) {
            try {
                return SignedIn.await(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    return value.get();
                });
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }
}
