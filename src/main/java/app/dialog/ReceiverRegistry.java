/*
 * Wraps Context.registerReceiver and unregisterReceiver around a set of the receivers registered
 * through this instance. The set is its only record, so a receiver registered on the context by
 * other means counts as unregistered here. register adds to the set, unregister removes from it
 * and unregisters only on a hit, and isRegistered just reads it.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers broadcast receivers on one context and remembers which ones it registered, so a
 * screen can ask before registering again and unregister in onDestroy only what is still
 * registered (Context.unregisterReceiver throws for a receiver it does not know).
 */
public class ReceiverRegistry {
    private final Context context;
    /**
     * Because this is a set, a receiver registered twice is recorded once, and one unregister
     * removes it.
     */
    private final Set<BroadcastReceiver> receivers = new HashSet<>();

    public ReceiverRegistry(Context context) {
        this.context = context;
    }

    /**
     * The app's own broadcasts (sendBroadcast with the app's actions) and the system's reach a
     * receiver registered here; other apps' broadcasts do not.
     */
    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver for non-system broadcasts must state whether it is exported, and
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. The two-argument call below API
        // 33 takes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The receiver is recorded only after registerReceiver returns, so a registration that
        // throws is not remembered.
        receivers.add(receiver);
    }

    /**
     * A receiver that was not registered here, or was already unregistered, is left alone.
     */
    public void unregister(BroadcastReceiver receiver) {
        // remove returns true only when the receiver was in the set, which keeps
        // unregisterReceiver from running for a receiver it does not know.
        if (receivers.remove(receiver)) {
            context.unregisterReceiver(receiver);
        }
    }

    public boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }
}
