// Stand-in for wroup's ClientDisconnectedListener (com.abemart.wroup, not on Maven Central): told a group owner when a client left.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.WroupDevice;

public interface ClientDisconnectedListener {
    void onClientDisconnected(WroupDevice wroupDevice);
}
