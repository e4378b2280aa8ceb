/*
 * Messages are added to the shared list under its lock instead of reaching any node, so a test
 * reads them afterwards and calls reset between cases.
 */
package stubs.server;

import android.content.Context;
import android.net.Uri;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Wearable;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Wear OS data layer (a paired watch, reached through Play services), which
 * does not exist under Robolectric: a shadow of {@link Wearable} whose message client keeps what
 * the app sends to a watch in {@link #sent}, and {@link #event} builds the message a watch sends,
 * for a test to hand to the app's WearableListenerService. Use with
 * {@code @Config(shadows = WearDataLayerStandIn.class)}.
 */
@Implements(Wearable.class)
public class WearDataLayerStandIn {
    /** One message sent to a watch: its node, path and bytes. */
    public record Sent(String nodeId, String path, byte[] data) { }

    /** What the app sent, oldest first; cleared by {@link #reset}. */
    public static final List<Sent> sent = new ArrayList<>();

    @Implementation
    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            @Override
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
                synchronized (sent) {
                    sent.add(new Sent(nodeId, path, data));
                    // The real client's task yields the request id of the message; here it yields
                    // the number of messages recorded so far.
                    return Tasks.forResult(sent.size());
                }
            }

            @Override
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
                return sendMessage(nodeId, path, data);
            }

            @Override
            public Task<Void> addListener(OnMessageReceivedListener listener) {
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
                return Tasks.forResult(null);
            }

            @Override
            public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                return Tasks.forResult(true);
            }
        };
    }

    /** A message from the watch node on the path, as the data layer delivers it. */
    public static MessageEvent event(String sourceNodeId, String path, byte[] data) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return data; }
            @Override public String getSourceNodeId() { return sourceNodeId; }
        };
    }

    public static void reset() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
