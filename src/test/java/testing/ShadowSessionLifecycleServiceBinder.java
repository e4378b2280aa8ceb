/*
 * A Robolectric shadow that replaces bindToService on the Firebase Sessions binder with an empty
 * body, so no bind request is ever made.
 */
package testing;

import android.content.ServiceConnection;
import android.os.Messenger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Firebase Sessions binds its SessionLifecycleService while the application starts. Robolectric
 * answers a binding with a null binder, the library's next message then fails on a background
 * thread, and Crashlytics' handler (with no default handler under the JVM) ends the test JVM. The
 * binding is left undone here, as when binding fails on a device: the client keeps its queue.
 */
@Implements(className = "com.google.firebase.sessions.SessionLifecycleServiceBinderImpl", isInAndroidSdk = false)
public class ShadowSessionLifecycleServiceBinder {
    /**
     * Both arguments go unused, so serviceConnection is never called back and the client never
     * gets a binder.
     */
    @Implementation
    protected void bindToService(Messenger callback, ServiceConnection serviceConnection) {
    }
}
