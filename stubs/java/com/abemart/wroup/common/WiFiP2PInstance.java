// Stand-in for wroup's WiFiP2PInstance (com.abemart.wroup, not on Maven Central): the library's
// Wi-Fi P2P singleton. There is no Wi-Fi P2P radio here: a registered group is a server socket on the
// loopback address, and its announcement (the DNS-SD record discovery finds) is kept in this
// process-wide list, which WroupService adds to and WroupClient reads.
package com.abemart.wroup.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WiFiP2PInstance {
    private static WiFiP2PInstance instance;
    private static final List<WroupServiceDevice> advertised = new ArrayList<>();
    private final WiFiDirectBroadcastReceiver broadcastReceiver = new WiFiDirectBroadcastReceiver();

    private WiFiP2PInstance() {
    }

    public static synchronized WiFiP2PInstance getInstance(Context context) {
        // The context is ignored here, while the library uses it to set up its Wi-Fi P2P manager.
        if (instance == null) instance = new WiFiP2PInstance();
        return instance;
    }

    public WiFiDirectBroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }

    /** Stand-in plumbing: announces a registered group. */
    public void advertise(WroupServiceDevice service) {
        synchronized (advertised) {
            advertised.remove(service);
            advertised.add(service);
        }
    }

    /** Stand-in plumbing: withdraws a group's announcement. */
    public void withdraw(WroupServiceDevice service) {
        synchronized (advertised) {
            advertised.remove(service);
        }
    }

    /** Stand-in plumbing: the groups announced now. */
    public List<WroupServiceDevice> getAdvertisedServices() {
        synchronized (advertised) {
            return new ArrayList<>(advertised);
        }
    }
}
