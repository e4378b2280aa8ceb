/*
 * Wraps the FirebaseMessaging instance of a sender together with any exception met while getting
 * it. The static factories always return a registrar, and getToken and deleteToken turn a stored
 * failure into a failed Task. messagingFor picks or creates the Firebase app for the sender, and
 * later calls reuse a secondary app by its name, so each sender gets one app per process.
 */
package push;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

/**
 * Firebase Messaging for one push sender. The default Firebase app serves its own sender; any
 * other sender id gets a secondary Firebase app with the default app's options and that sender,
 * so its token is issued for that sender. Failures to reach Firebase (no default app configured)
 * are not thrown but end up in the task that getToken returns, where the callers' failure
 * listeners handle them.
 */
public class PushRegistrar {

    /**
     * A secondary app is named with this prefix plus the sender id, so sender "123" gives
     * "push_sender_123". Later calls find the app by that name.
     */
    private static final String APP_PREFIX = "push_sender_";

    private final FirebaseMessaging messaging;
    /**
     * Set only when messaging is null. It holds why the lookup or the registration failed.
     */
    private final Exception failure;

    private PushRegistrar(FirebaseMessaging messaging, Exception failure) {
        this.messaging = messaging;
        this.failure = failure;
    }

    /** The messaging instance of the sender, without changing its registration state. */
    public static PushRegistrar getMessaging(Context context, String senderId) {
        try {
            return new PushRegistrar(messagingFor(context, senderId), null);
        } catch (Exception e) {
            // Any exception, such as getInstance finding no default app, is kept rather than
            // thrown.
            return new PushRegistrar(null, e);
        }
    }

    /**
     * The messaging instance of the sender with automatic registration turned on, so the device
     * gets (and keeps renewing) a token for it.
     */
    public static PushRegistrar register(Context context, String senderId) {
        PushRegistrar registrar = getMessaging(context, senderId);
        if (registrar.messaging != null) {
            try {
                // With auto-init on, Firebase fetches a token for this app without waiting for
                // getToken.
                registrar.messaging.setAutoInitEnabled(true);
            } catch (Exception e) {
                return new PushRegistrar(null, e);
            }
        }
        return registrar;
    }

    /** This device's push token for the sender. */
    public Task<String> getToken() {
        if (messaging == null) {
            // With no instance, the stored failure, or a generic error if none was kept, is
            // delivered through the task instead of being thrown.
            return Tasks.forException(failure != null ? failure : new IllegalStateException("Firebase Messaging unavailable"));
        }
        try {
            return messaging.getToken();
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Removes this device's token for the sender. */
    public Task<Void> deleteToken() {
        if (messaging == null) {
            return Tasks.forException(failure != null ? failure : new IllegalStateException("Firebase Messaging unavailable"));
        }
        return messaging.deleteToken();
    }

    public FirebaseMessaging getFirebaseMessaging() {
        return messaging;
    }

    private static FirebaseMessaging messagingFor(Context context, String senderId) {
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        List<FirebaseApp> apps = FirebaseApp.getApps(appContext);
        // Initialises the default app from the app's resources when no app exists yet. If that
        // still gives no app, getInstance below throws, and getMessaging catches it.
        if (apps.isEmpty()) {
            FirebaseApp.initializeApp(appContext);
        }
        FirebaseApp defaultApp = FirebaseApp.getInstance();
        FirebaseOptions options = defaultApp.getOptions();
        // A null, empty or default sender id uses the default app's messaging.
        if (senderId == null || senderId.isEmpty() || senderId.equals(options.getGcmSenderId())) {
            return FirebaseMessaging.getInstance();
        }
        String name = APP_PREFIX + senderId;
        FirebaseApp senderApp = null;
        // Looks the app up by name, so repeated calls for the same sender reuse one secondary app
        // instead of initialising it again.
        for (FirebaseApp app : FirebaseApp.getApps(appContext)) {
            if (app.getName().equals(name)) {
                senderApp = app;
                break;
            }
        }
        if (senderApp == null) {
            // Copies every option of the default app and changes only the sender id.
            FirebaseOptions senderOptions = new FirebaseOptions.Builder(options)
                    .setGcmSenderId(senderId)
                    .build();
            senderApp = FirebaseApp.initializeApp(appContext, senderOptions, name);
        }
        // The messaging component of the secondary app, kept apart from the default app's, so its
        // token belongs to this sender.
        return senderApp.get(FirebaseMessaging.class);
    }
}
