// Stand-in for wroup's ClientConnectedListener (com.abemart.wroup, not on Maven Central): told a group owner when a client joined.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.WroupDevice;

public interface ClientConnectedListener {
    void onClientConnected(WroupDevice wroupDevice);
}
