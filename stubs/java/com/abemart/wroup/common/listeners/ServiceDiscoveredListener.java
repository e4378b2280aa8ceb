// Stand-in for wroup's ServiceDiscoveredListener (com.abemart.wroup, not on Maven Central): told of each group found, and of all found when discovery ends.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WroupServiceDevice;

import java.util.List;

public interface ServiceDiscoveredListener {
    void onNewServiceDeviceDiscovered(WroupServiceDevice serviceDevice);

    void onFinishServiceDeviceDiscovered(List<WroupServiceDevice> serviceDevices);

    void onError(WiFiP2PError wiFiP2PError);
}
