// Stand-in for wroup's WroupService (com.abemart.wroup, Wi-Fi P2P groups, not on Maven Central): the
// group owner. Registering opens a server socket on the loopback address and announces the group (with
// its TXT record) through WiFiP2PInstance; each client that joins sends its device first, then its
// messages, one JSON MessageWrapper a line. Listeners are called on the main thread.
package com.abemart.wroup.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WiFiP2PInstance;
import com.abemart.wroup.common.WroupDevice;
import com.abemart.wroup.common.WroupServiceDevice;
import com.abemart.wroup.common.listeners.ClientConnectedListener;
import com.abemart.wroup.common.listeners.ClientDisconnectedListener;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WroupService {
    private static final String TAG = "WroupService";
    private static WroupService instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Gson gson = new Gson();
    private final Map<WroupDevice, Socket> clients = new LinkedHashMap<>();
    private ServerSocket serverSocket;
    private WroupServiceDevice serviceDevice;
    private DataReceivedListener dataReceivedListener;
    private ClientConnectedListener clientConnectedListener;
    private ClientDisconnectedListener clientDisconnectedListener;

    private WroupService(Context context) {
        this.context = context;
    }

    public static synchronized WroupService getInstance(Context context) {
        if (instance == null) instance = new WroupService(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    public void setDataReceivedListener(DataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    public void setClientConnectedListener(ClientConnectedListener listener) {
        clientConnectedListener = listener;
    }

    public void setClientDisconnectedListener(ClientDisconnectedListener listener) {
        clientDisconnectedListener = listener;
    }

    /** Creates the group and announces it with the given TXT record. */
    public void registerService(String groupName, Map<String, String> customProperties, ServiceRegisteredListener listener) {
        disconnect();
        try {
            // The socket is bound to the loopback address on a free port, so only sockets on this
            // same device can join, whereas a real Wi-Fi P2P group owner is reached by other
            // devices over the P2P network.
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            WroupServiceDevice device = new WroupServiceDevice();
            device.setDeviceName(groupName);
            Random random = new Random();
            device.setDeviceMac(String.format("02:00:00:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            device.setDeviceServerSocketIP(socket.getInetAddress().getHostAddress());
            device.setDeviceServerSocketPort(socket.getLocalPort());
            device.setTxtRecordMap(new HashMap<>(customProperties));
            synchronized (this) {
                serverSocket = socket;
                serviceDevice = device;
            }
            Thread acceptor = new Thread(() -> acceptClients(socket), "wroup-service");
            acceptor.setDaemon(true);
            acceptor.start();
            WiFiP2PInstance.getInstance(context).advertise(device);
            main.post(listener::onSuccessServiceRegistered);
        } catch (IOException e) {
            Log.w(TAG, "registering the group failed", e);
            main.post(() -> listener.onErrorServiceRegistered(WiFiP2PError.ERROR));
        }
    }

    private void acceptClients(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread reader = new Thread(() -> readClient(client), "wroup-service-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readClient(Socket client) {
        WroupDevice device = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                MessageWrapper message = gson.fromJson(line, MessageWrapper.class);
                if (message.getMessageType() == MessageWrapper.MessageType.CONNECTION_MESSAGE) {
                    device = message.getWroupDevice();
                    synchronized (this) {
                        clients.put(device, client);
                    }
                    WroupDevice joined = device;
                    main.post(() -> {
                        if (clientConnectedListener != null) clientConnectedListener.onClientConnected(joined);
                    });
                } else if (message.getMessageType() == MessageWrapper.MessageType.DISCONNECTION_MESSAGE) {
                    break;
                } else {
                    main.post(() -> {
                        if (dataReceivedListener != null) dataReceivedListener.onDataReceived(message);
                    });
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "client connection ended", e);
        }
        boolean wasMember;
        synchronized (this) {
            wasMember = device != null && clients.remove(device) == client;
        }
        try {
            client.close();
        } catch (IOException ignored) {
        }
        if (wasMember) {
            WroupDevice left = device;
            main.post(() -> {
                if (clientDisconnectedListener != null) clientDisconnectedListener.onClientDisconnected(left);
            });
        }
    }

    /** Sends the message, stamped with this group owner as sender, to every client. */
    public void sendMessageToAllClients(MessageWrapper message) {
        Map<WroupDevice, Socket> targets;
        synchronized (this) {
            targets = new LinkedHashMap<>(clients);
        }
        for (WroupDevice device : targets.keySet()) sendMessage(device, message);
    }

    /** Sends the message, stamped with this group owner as sender, to one client. */
    public void sendMessage(WroupDevice device, MessageWrapper message) {
        Socket client;
        synchronized (this) {
            client = clients.get(device);
            message.setWroupDevice(serviceDevice);
        }
        if (client == null) return;
        String json = gson.toJson(message);
        sender.execute(() -> {
            try {
                PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
                out.println(json);
            } catch (IOException e) {
                Log.w(TAG, "sending to " + device + " failed", e);
            }
        });
    }

    /** Withdraws the group and closes every client's connection. */
    public void disconnect() {
        ServerSocket socket;
        Map<WroupDevice, Socket> left;
        synchronized (this) {
            socket = serverSocket;
            serverSocket = null;
            if (serviceDevice != null) WiFiP2PInstance.getInstance(context).withdraw(serviceDevice);
            left = new LinkedHashMap<>(clients);
            clients.clear();
        }
        try {
            if (socket != null) socket.close();
            for (Socket client : left.values()) client.close();
        } catch (IOException ignored) {
        }
    }
}
