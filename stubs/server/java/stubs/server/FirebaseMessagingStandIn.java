package stubs.server;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Firebase Cloud Messaging's token service (a Robolectric shadow of the real
 * library's FirebaseMessaging; tests name it in @Config(shadows = ...)). Firebase's servers can't
 * be reached here, so each messaging instance hands out a token of its own, as FCM gives a device
 * one per sender, and deleting it makes the next request give a new one.
 */
@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class FirebaseMessagingStandIn {
    private String token;

    @Implementation
    protected Task<String> getToken() {
        // The token is made up locally and kept only in memory, while the real library gets it
        // from Firebase's servers.
        if (token == null) token = "fcm-" + UUID.randomUUID();
        return Tasks.forResult(token);
    }

    @Implementation
    protected Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
