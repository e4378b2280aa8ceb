package com.lorvavo.alrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import com.lorvavo.alrara.ui.activities.LoginActivity;
import com.lorvavo.alrara.ui.activities.MainActivity;
import com.lorvavo.alrara.ui.activities.WilmaClient;
import com.lorvavo.alrara.ui.activities.WilmaSelectServerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import homepage.HomeFragment;
import stubs.server.SchoolServiceStandIn;
import testing.AppRunner;
import testing.MainScreen;
import testing.SignedIn;

/**
 * The README's start: the real application and its launcher under Robolectric, with the stand-in
 * school service running; a stand-in user signs in through the real sign-in screens and reaches
 * the main screen's home page. A screenshot of each screen passed goes to target/start-screens/.
 * Run it with {@code mvn -o -q test -Dtest=StartTour} (its name keeps it out of the plain suite).
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {
    /**
     * The path is relative to the working directory the test runs in.
     */
    private static final File OUT = new File("target/start-screens");
    private int shot;

    @Test
    public void signInFromTheLauncherToTheHomePage() throws Exception {
        SchoolServiceStandIn server = new SchoolServiceStandIn();
        server.start(0);
        try {
            online(server);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
            Activity gate = start(launch);
            screenshot(gate, "launcher");
            // no account yet: the main screen hands over to the sign-in hub
            Activity main = start(next(gate));
            Activity login = start(next(main));
            assertEquals(LoginActivity.class, login.getClass());
            screenshot(login, "sign-in-hub");

            login.findViewById(R.id.selectServer).performClick();
            WilmaSelectServerActivity picker = (WilmaSelectServerActivity) start(next(login));
            RecyclerView list = picker.findViewById(R.id.serversView);
            // The server list fills in after the picker starts, so the wait scans the list's
            // children until a row shows the school's name and returns null before that.
            View school = SignedIn.await(() -> {
                for (int i = 0; i < list.getChildCount(); i++) if (MainScreen.text(list.getChildAt(i)).contains("Example Comprehensive School")) return list.getChildAt(i);
                return null;
            });
            screenshot(picker, "server-list");

            school.performClick();
            BasicLoginActivity signIn = (BasicLoginActivity) start(next(picker));
            ((EditText) signIn.findViewById(R.id.username)).setText("student");
            ((EditText) signIn.findViewById(R.id.password)).setText("Student-2026");
            screenshot(signIn, "sign-in");
            // After the click, the next started activity is the signed-in main screen, used as
            // WilmaClient.
            signIn.findViewById(R.id.report).performClick();

            WilmaClient home = (WilmaClient) start(next(signIn));
            // The home page counts as ready only when its fragment is shown, the welcome text is
            // there, and the message loading text is gone.
            MainScreen.await(() -> MainScreen.fragment(home) instanceof HomeFragment
                    && MainScreen.text(home.getWindow().getDecorView()).contains("Welcome, ")
                    && !MainScreen.text(home.getWindow().getDecorView()).contains("Loading the message") ? home : null);
            // One more second of looper time lets delayed posts finish before the screenshot is
            // taken.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            screenshot(home, "home-page");
            assertTrue(MainScreen.text(home.getWindow().getDecorView()).contains("Welcome, Nieminen Eero!"));
        } finally {
            // The server stops in finally, so a failed step does not leave it running.
            server.stop();
        }
    }

    /** The device is online and developer tools point the backend (the server list) at the stand-in. */
    private static void online(SchoolServiceStandIn server) {
        SignedIn.useBackend(server);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A shadow capability set with internet access, attached to the active network, makes
        // connectivity checks in the app report online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static Intent next(Activity from) {
        // Screens may start their next screen after asynchronous work, so the wait repeats until
        // an intent is there.
        return SignedIn.await(() -> shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by the name in the intent's component, so the intent must
        // name its target class.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity's window drawn onto a bitmap, saved as target/start-screens/NN-name.png. */
    private void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // An activity that was never laid out has zero size, and Bitmap.createBitmap refuses a
        // zero width or height, so the window is laid out at 480 by 800 first.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OUT.mkdirs();
        // %02d numbers the files with two digits, for example 01-launcher.png and then
        // 02-sign-in-hub.png.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, String.format("%02d-%s.png", ++shot, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
