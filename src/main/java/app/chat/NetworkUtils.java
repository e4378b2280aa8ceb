/*
 * Runs one connectivity check under three names. isNetworkAvailable asks ConnectivityManager about
 * the active network and reads it in one of two ways, depending on the API level. isOnline and
 * isConnected forward to it unchanged. Nothing is cached, so every call reports the network as it
 * is at that moment.
 */
package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Whether the device has a network connection that can reach the internet. Callers use it to
 * choose between loading from the server and showing stored data or an offline message.
 */
public class NetworkUtils {

    /**
     * False without a context or a connectivity service. From API 23 the active network must
     * offer internet access; before that the active network only has to be connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // getActiveNetwork and NetworkCapabilities exist from API 23. NET_CAPABILITY_INTERNET says
        // the network is meant to reach the internet; it does not test whether a server answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Below API 23 only NetworkInfo is available, and isConnected there means a link is up,
        // with no test for internet access.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same check as isNetworkAvailable.
     */
    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Same check as isNetworkAvailable.
     */
    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }
}
