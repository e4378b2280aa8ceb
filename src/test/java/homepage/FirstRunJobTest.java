/*
 * Checks the first home page after sign-in: the what's-new sheet appears, its dontshow button
 * stores a flag and a version, and then the welcome screen is started for a result. The second
 * test stores that version before the screen opens and expects no sheet. Both tests run inside a
 * SignedIn scope and poll through MainScreen.await, so the main looper moves on between checks.
 */
package homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.wilma.WilmaClient2;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.wilma.activities.others.WelcomeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/** Job 23: the first home page shows what's new and the welcome dialog. */
@RunWith(AppRunner.class)
public class FirstRunJobTest {

    @Test
    public void firstHomePageShowsWhatsNewAndWelcome() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            WilmaClient activity = MainScreen.open(null);
            // The sheet is recognised by its dontshow view, because getLatestDialog could return
            // some other dialog; null keeps await polling until the sheet shows.
            Dialog sheet = MainScreen.await(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(R.id.dontshow) != null ? d : null;
            });
            sheet.findViewById(R.id.dontshow).performClick();
            // One click must write both preferences. The second test seeds the same 463, so the
            // app treats the sheet as already shown.
            assertTrue(WilmaClient2.getInstance(activity).getPreferences().getBoolean("dismissedNew", false));
            assertEquals(463, WilmaClient2.getInstance(activity).getPreferences().getInt("lastVersion", 0));

            // The welcome screen is started only after the sheet is handled, so the
            // started-for-result intent is polled after the click.
            Intent welcome = MainScreen.await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
            assertEquals(WelcomeDialog.class.getName(), welcome.getComponent().getClassName());
            // Robolectric does not start activities on its own, so the recorded intent is replayed
            // into a new WelcomeDialog. Pressing yes must then finish it with RESULT_OK.
            WelcomeDialog dialog = Robolectric.buildActivity(WelcomeDialog.class, welcome).setup().get();
            dialog.findViewById(R.id.yes).performClick();
            assertTrue(dialog.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        }
    }

    @Test
    public void whatsNewShowsOncePerVersion() throws Exception {
        try (SignedIn s = SignedIn.as("student", "Student-2026")) {
            // This is written before the main screen opens, so the first home page already sees
            // the stored version.
            WilmaClient2.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getPreferences().edit().putInt("lastVersion", 463).apply();
            WilmaClient activity = MainScreen.open(null);
            // Waiting for "Welcome" proves the home page has drawn, so a missing sheet is not just
            // a sheet that has not shown yet.
            MainScreen.await(() -> MainScreen.text(activity.getWindow().getDecorView()).contains("Welcome") ? true : null);
            Dialog d = ShadowDialog.getLatestDialog();
            // A null latest dialog and a dialog without dontshow both count as no what's-new
            // sheet.
            assertTrue(d == null || d.findViewById(R.id.dontshow) == null);
        }
    }
}
