// Stand-in for wroup's ServiceConnectedListener (com.abemart.wroup, not on Maven Central): told a client when it has joined a group.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.WroupDevice;

public interface ServiceConnectedListener {
    void onServiceConnected(WroupDevice serviceDevice);
}
