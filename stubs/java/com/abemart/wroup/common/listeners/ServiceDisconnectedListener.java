// Stand-in for wroup's ServiceDisconnectedListener (com.abemart.wroup, not on Maven Central): told a client when its group owner went away.
package com.abemart.wroup.common.listeners;

public interface ServiceDisconnectedListener {
    void onServerDisconnectedListener();
}
