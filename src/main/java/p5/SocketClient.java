/*
 * Keeps at most one live tunnel WebSocket and passes its events to a single listener. Events from
 * sockets that a later connect replaced are filtered out. TunnelListener's callbacks run on
 * OkHttp's threads and check the socket against current under the client's lock before acting.
 * Open, close and failure are then posted to the main looper, while parsed Responses go straight
 * to the listener. connect may be called again at any time: the earlier socket is closed and its
 * late events are ignored.
 */
package p5;

import android.os.Handler;
import android.os.Looper;

import browser.proto.BrowserMessages;

import com.google.protobuf.InvalidProtocolBufferException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * The WebSocket to the browser sign-in tunnel. Frames are binary BrowserMessages: the app sends
 * Requests (see AuthenticationQRScannerActivity) and receives Responses. Opening, closing and
 * failure reach the listener on the main thread; Responses arrive on the socket's own thread.
 */
public class SocketClient {

    public interface SocketListener {
        void onSocketOpen(WebSocket socket, Response response);

        /**
         * response is null when the failure happened before the server answered.
         */
        void onSocketFailure(Throwable ex, Response response);

        void onSocketClosed(int code, String reason);

        void onMessage(BrowserMessages.Response message);
    }

    private final SocketListener listener;
    /**
     * One OkHttpClient serves every connect call, so all of them share its dispatcher and
     * connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The socket of the latest connect call, opening or open; null once it closed or failed.
     */
    private WebSocket current;
    /**
     * True only between the current socket's onOpen and its close or failure. Like current, it is
     * read and written under this object's lock.
     */
    private boolean open;

    public SocketClient(SocketListener listener) {
        this.listener = listener;
    }

    /**
     * Opens a socket to url. A socket from an earlier call is closed first; as it is no longer
     * the current one, its end is not reported.
     */
    public synchronized void connect(String url) {
        if (current != null) {
            WebSocket previous = current;
            // current is cleared before close, so the old socket's onClosed or onFailure finds it
            // is no longer current and reports nothing.
            current = null;
            open = false;
            previous.close(1000, null);
        }
        // newWebSocket returns at once. The handshake runs in the background and ends in onOpen or
        // onFailure.
        current = client.newWebSocket(new Request.Builder().url(url).build(), new TunnelListener());
    }

    /**
     * The open socket, or null while none is open (before onSocketOpen, and after it closed or
     * failed).
     */
    public synchronized WebSocket getWebSocket() {
        return open ? current : null;
    }

    private synchronized boolean isCurrent(WebSocket socket) {
        return socket == current;
    }

    private synchronized boolean markOpen(WebSocket socket) {
        if (socket != current) {
            return false;
        }
        open = true;
        return true;
    }

    /**
     * Forgets the socket if it is still the current one; false for a socket replaced by a later
     * connect call.
     */
    private synchronized boolean markEnded(WebSocket socket) {
        if (socket != current) {
            return false;
        }
        current = null;
        open = false;
        return true;
    }

    /**
     * Only the binary onMessage is overridden, so text frames fall to WebSocketListener's empty
     * default and are ignored.
     */
    private class TunnelListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket socket, Response response) {
            // The socket is checked on the socket thread, and the callback is posted only for the
            // current socket.
            if (markOpen(socket)) {
                mainHandler.post(() -> listener.onSocketOpen(socket, response));
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            // Frames from a replaced socket are dropped before they are parsed.
            if (!isCurrent(socket)) {
                return;
            }
            BrowserMessages.Response message;
            try {
                message = BrowserMessages.Response.parseFrom(bytes.toByteArray());
            } catch (InvalidProtocolBufferException e) {
                // Not a tunnel response; the frame is dropped.
                return;
            }
            // Called directly on the socket thread, not posted, so the listener must switch
            // threads itself before touching views.
            listener.onMessage(message);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Completes the close handshake the server started; onClosed follows.
            socket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            // markEnded also clears current, so from here on getWebSocket returns null and a new
            // connect starts fresh.
            if (markEnded(socket)) {
                mainHandler.post(() -> listener.onSocketClosed(code, reason));
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            // As with a close, only the current socket reports a failure, and only once, because
            // markEnded clears it.
            if (markEnded(socket)) {
                mainHandler.post(() -> listener.onSocketFailure(t, response));
            }
        }
    }
}
