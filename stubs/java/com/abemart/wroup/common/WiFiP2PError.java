// Stand-in for wroup's WiFiP2PError (com.abemart.wroup, not on Maven Central): the reasons a Wi-Fi P2P
// request fails, with the framework's reason codes.
package com.abemart.wroup.common;

public enum WiFiP2PError {
    ERROR(0), P2P_NOT_SUPPORTED(1), BUSSY(2);

    private final int reason;

    WiFiP2PError(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
