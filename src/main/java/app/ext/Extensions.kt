/*
 * Small standalone helpers used across screens. They turn a timestamp into relative-time text,
 * copy a collection, download an image while blocking, check connectivity, read a byte as unsigned
 * and make weak references. None of them keeps any state.
 */
package app.ext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Formats this time (epoch milliseconds) as how long ago it was, in the largest unit that fits:
 * under a minute in seconds, then minutes, hours, days, months (30 days) and years (365 days).
 * The chosen unit's function gets the whole number of units and builds the text; a time in the
 * future counts as 0 seconds ago.
 */
fun Long.formatByTimeAgo(
    secondUnit: (Long) -> String,
    minuteUnit: (Long) -> String,
    hourUnit: (Long) -> String,
    dayUnit: (Long) -> String,
    monthUnit: (Long) -> String,
    yearUnit: (Long) -> String
): String {
    // Integer division truncates, so 119 seconds is 1 minute. A future time gives a negative
    // value, which is clamped to 0.
    val seconds = ((System.currentTimeMillis() - this) / 1000L).coerceAtLeast(0L)
    val minutes = seconds / 60L
    val hours = minutes / 60L
    val days = hours / 24L
    return when {
        seconds < 60L -> secondUnit(seconds)
        minutes < 60L -> minuteUnit(minutes)
        hours < 24L -> hourUnit(hours)
        days < 30L -> dayUnit(days)
        // Months are 30-day blocks and years 365-day blocks: 75 days gives 2 months, 364 days
        // gives 12 months, and 730 days gives 2 years.
        days < 365L -> monthUnit(days / 30L)
        else -> yearUnit(days / 365L)
    }
}

/** A new ArrayList holding the elements in the same order. */
fun <T> Collection<T>.toArrayList(): ArrayList<T> = ArrayList(this)

/**
 * Downloads and decodes the image at [url]. Blocks, so it must run off the main thread. Returns
 * null when the server answers with anything but 2xx, the connection fails or the bytes are not an
 * image.
 */
fun downloadBitmap(url: String): Bitmap? {
    val connection = try {
        // A malformed URL throws MalformedURLException, which is an IOException, so bad text also
        // gives null.
        URL(url).openConnection() as HttpURLConnection
    } catch (e: IOException) {
        return null
    }
    return try {
        // The timeouts must be set before responseCode, which is what opens the connection.
        // Connecting and reading get 15 seconds each.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        connection.instanceFollowRedirects = true
        if (connection.responseCode !in 200..299) {
            null
        } else {
            // decodeStream returns null for bytes that are not an image; use closes the stream
            // either way.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }
        }
    } catch (e: IOException) {
        null
    } finally {
        // disconnect runs on every path once the connection object exists, including the non-2xx
        // answer.
        connection.disconnect()
    }
}

/** Whether the device has a network connection that can reach the internet. */
fun isConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // When the active network has no capabilities, the result is false.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    // Below API 23 only the deprecated NetworkInfo exists, and isConnected there means a link is
    // up.
    @Suppress("DEPRECATION")
    return manager.activeNetworkInfo?.isConnected == true
}

/** The byte read as unsigned, 0..255 (the byte -1 gives 255). */
fun toUnsignedInt(value: Byte): Int = value.toInt() and 0xFF

/** A weak reference to [referent], which does not keep it from being collected. */
fun <T> weak(referent: T): WeakReference<T> = WeakReference(referent)
