package app.session;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.messages2.AuthenticateDialog;
import app.model5.Info;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.wilma.activities.viewers.TeacherSchedule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import testing.AppRunner;
import testing.SignedIn;

/**
 * Job 12: a screen's request fails because the school session has expired; the app signs in again
 * and the interrupted request's data shows.
 */
@RunWith(AppRunner.class)
public class SessionRenewalTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void firebaseSessionsBinder() {
        // Firebase sessions binds its lifecycle service at start; Robolectric answered with no binder, so it gets one.
        ShadowLooper.idleMainLooper();
        for (android.content.ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            if (c.getClass().getName().startsWith("com.google.firebase.sessions")) c.onServiceConnected(new ComponentName(context,
                    "com.google.firebase.sessions.SessionLifecycleService"), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        }
    }

    @Test
    public void expiredSessionIsRenewedWithTheStoredPasswordAndTheWeekShows() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            String before = s.session();
            s.server.expireSessions();

            RecyclerView days = openTeacherWeek().findViewById(R.id.scheduleView);

            SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null);
            assertNotEquals(before, s.session());
        }
    }

    /** The password changed elsewhere: the stored one is refused, the app asks for it and goes on with the typed one. */
    @Test
    public void refusedStoredPasswordIsAskedForAndTheWeekShows() throws Exception {
        try (SignedIn s = SignedIn.as("teacher", "Teacher-2026")) {
            s.repo.setPassword2("Teacher-2025", s.account);
            s.server.expireSessions();
            TeacherSchedule week = openTeacherWeek();

            Dialog ask = SignedIn.await(() -> {
                for (Fragment f : week.getSupportFragmentManager().getFragments()) if (f instanceof AuthenticateDialog) return ((AuthenticateDialog) f).getDialog();
                return null;
            });
            ((EditText) ask.findViewById(R.id.subjectWriter)).setText("Teacher-2026");
            ask.findViewById(R.id.buttonDone).performClick();

            RecyclerView days = week.findViewById(R.id.scheduleView);
            assertNotNull(SignedIn.await(() -> days.getAdapter().getItemCount() > 0 ? days : null));
        }
    }

    private TeacherSchedule openTeacherWeek() {
        Intent intent = new Intent(context, TeacherSchedule.class).putExtra("teacher", new Info(101, "Virtanen Anna", "VIA"));
        return Robolectric.buildActivity(TeacherSchedule.class, intent).setup().get();
    }
}
