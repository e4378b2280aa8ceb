// Stand-in for wroup's ServiceRegisteredListener (com.abemart.wroup, not on Maven Central): told whether registering a group worked.
package com.abemart.wroup.common.listeners;

import com.abemart.wroup.common.WiFiP2PError;

public interface ServiceRegisteredListener {
    void onSuccessServiceRegistered();

    void onErrorServiceRegistered(WiFiP2PError wiFiP2PError);
}
