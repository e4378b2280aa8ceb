// Stand-in for wroup's WiFiDirectBroadcastReceiver (com.abemart.wroup, not on Maven Central). The
// library follows the framework's Wi-Fi P2P broadcasts; the stand-in's groups run over local sockets
// (see WiFiP2PInstance), so there is no radio state to follow.
package com.abemart.wroup.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
