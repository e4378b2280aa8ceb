package testing;

import android.content.Intent;
import android.widget.EditText;
import com.lorvavo.alrara.R;
import com.lorvavo.alrara.ui.activities.BasicLoginActivity;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubs.server.SchoolServiceStandIn;

/**
 * A test rule: the stand-in school service on 127.0.0.1 with no one signed in, the backend address
 * setting pointed at it as developer tools set it. After the test it stops and the accounts made
 * are removed.
 */
public final class StandIn extends ExternalResource {
    public SchoolServiceStandIn server;
    public String base;

    @Override
    protected void before() throws Exception {
        server = new SchoolServiceStandIn();
        base = server.start(0);
        SignedIn.useBackend(server);
    }

    @Override
    protected void after() {
        server.stop();
        // Every stored account goes, including ones a test made through the sign-in screen.
        SignedIn.removeAccounts();
    }

    /** The school's sign-in screen, as the server list opens it. */
    public BasicLoginActivity signInScreen() {
        return signInScreen(base);
    }

    /** The sign-in screen of the school at base, as the server list opens it. */
    public static BasicLoginActivity signInScreen(String base) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicLoginActivity.class)
                .putExtra("serverurl", base).putExtra("name", "Example School");
        // setup takes the activity through create, start and resume, so its views exist when send
        // looks them up.
        return Robolectric.buildActivity(BasicLoginActivity.class, intent).setup().get();
    }

    /** The sign-in screen with user and password typed and sent. */
    public BasicLoginActivity signIn(String user, String password) {
        return send(signInScreen(), user, password);
    }

    public static BasicLoginActivity send(BasicLoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click submits the form but nothing waits for the reply, so callers must wait for the
        // outcome themselves.
        activity.findViewById(R.id.report).performClick();
        return activity;
    }
}
