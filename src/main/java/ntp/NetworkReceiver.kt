/*
 * Registers a connectivity callback for cellular or Wi-Fi networks and tells the shared FeedData
 * instance whenever one becomes available. It returns without registering when no
 * ConnectivityManager is obtained.
 */
package ntp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import feed.FeedData

fun Context.registerLollipopNetworkReceiver() {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
    // Adding both transports makes the request match a network that has either one.
    val builder = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    connectivityManager.registerNetworkCallback(builder.build(), object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            FeedData.getInstance().onNetworkAvailable()
        }
    })
}
