// Stand-in for wroup's WroupClient (com.abemart.wroup, Wi-Fi P2P groups, not on Maven Central): a group
// member. Discovery lists the groups announced through WiFiP2PInstance; joining connects to the group
// owner's loopback socket and sends this device first, then messages, one JSON MessageWrapper a line.
// Listeners are called on the main thread.
package com.abemart.wroup.client;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.abemart.wroup.common.WiFiP2PInstance;
import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.WroupServiceDevice;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceConnectedListener;
import com.abemart.wroup.common.listeners.ServiceDisconnectedListener;
import com.abemart.wroup.common.listeners.ServiceDiscoveredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WroupClient {
    private static final String TAG = "WroupClient";
    private static WroupClient instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();
    private final WroupDevice thisDevice = new WroupDevice();
    private Socket socket;
    private PrintWriter out;
    private DataReceivedListener dataReceivedListener;
    private ServiceDisconnectedListener serviceDisconnectedListener;

    private WroupClient(Context context) {
        this.context = context;
        Random random = new Random();
        thisDevice.setDeviceName(Build.MODEL);
        // The MAC is generated at random for each process, while the library takes this device's
        // identity from the Wi-Fi P2P framework.
        thisDevice.setDeviceMac(String.format("02:00:00:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256)));
    }

    public static synchronized WroupClient getInstance(Context context) {
        if (instance == null) instance = new WroupClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public void setDataReceivedListener(DataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    public void setServerDisconnetedListener(ServiceDisconnectedListener listener) {
        serviceDisconnectedListener = listener;
    }

    /** Reports each announced group now, then, after the timeout (ms), all announced then. */
    public void discoverServices(Long discoveringTimeInMillis, ServiceDiscoveredListener listener) {
        // Discovery here cannot fail, so onError is never called; the library reports failed Wi-Fi
        // P2P requests through it.
        WiFiP2PInstance p2p = WiFiP2PInstance.getInstance(context);
        for (WroupServiceDevice device : p2p.getAdvertisedServices()) {
            main.post(() -> listener.onNewServiceDeviceDiscovered(device));
        }
        main.postDelayed(() -> {
            List<WroupServiceDevice> found = p2p.getAdvertisedServices();
            listener.onFinishServiceDeviceDiscovered(found);
        }, discoveringTimeInMillis == null ? 0L : discoveringTimeInMillis);
    }

    /** Joins the group of the given owner; the listener is told once this device is announced to it. */
    public void connectToService(WroupServiceDevice serviceDevice, ServiceConnectedListener listener) {
        sender.execute(() -> {
            try {
                Socket s = new Socket(serviceDevice.getDeviceServerSocketIP(), serviceDevice.getDeviceServerSocketPort());
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                synchronized (this) {
                    socket = s;
                    out = writer;
                }
                MessageWrapper hello = new MessageWrapper();
                hello.setMessageType(MessageWrapper.MessageType.CONNECTION_MESSAGE);
                hello.setWroupDevice(thisDevice);
                writer.println(gson.toJson(hello));
                Thread reader = new Thread(() -> readServer(s), "wroup-client");
                reader.setDaemon(true);
                reader.start();
                main.post(() -> listener.onServiceConnected(serviceDevice));
            } catch (IOException e) {
                Log.w(TAG, "joining " + serviceDevice + " failed", e);
            }
        });
    }

    private void readServer(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                MessageWrapper message = gson.fromJson(line, MessageWrapper.class);
                if (message.getMessageType() == MessageWrapper.MessageType.NORMAL) {
                    main.post(() -> {
                        if (dataReceivedListener != null) dataReceivedListener.onDataReceived(message);
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "group connection ended", e);
        }
        boolean dropped;
        synchronized (this) {
            dropped = socket == s;
            if (dropped) {
                socket = null;
                out = null;
            }
        }
        if (dropped) {
            main.post(() -> {
                if (serviceDisconnectedListener != null) serviceDisconnectedListener.onServerDisconnectedListener();
            });
        }
    }

    /** Sends the message, stamped with this device as sender, to the group owner. */
    public void sendMessageToServer(MessageWrapper message) {
        message.setWroupDevice(thisDevice);
        String json = gson.toJson(message);
        sender.execute(() -> {
            PrintWriter writer;
            synchronized (this) {
                writer = out;
            }
            if (writer != null) writer.println(json);
        });
    }

    /** Leaves the group. */
    public void disconnect() {
        sender.execute(() -> {
            Socket s;
            PrintWriter writer;
            synchronized (this) {
                s = socket;
                writer = out;
                socket = null;
                out = null;
            }
            if (s == null) return;
            MessageWrapper bye = new MessageWrapper();
            bye.setMessageType(MessageWrapper.MessageType.DISCONNECTION_MESSAGE);
            bye.setWroupDevice(thisDevice);
            writer.println(gson.toJson(bye));
            try {
                s.close();
            } catch (IOException ignored) {
            }
        });
    }
}
