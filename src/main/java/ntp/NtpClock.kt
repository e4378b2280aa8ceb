package ntp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ext.isConnected
import app.ext.toUnsignedInt
import app.ext.weak
import tasks.BackgroundTasks
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Queries the current time from NTP servers.
 */
object NtpClock {
    /** Returns the time of the first host that answers, or null if none does. */
    private fun getTime(): Long? {
        // The sequence is lazy, so the remaining hosts are not queried once one answers.
        return getHosts().asSequence().mapNotNull(HostTimeLookup).firstOrNull()
    }

    object HostTimeLookup: (String) -> Long? {
        override fun invoke(host: String):Long? {
            return queryServer(host)
        }
    }

    private fun readUnsignedInt(buf: ByteArray, offset: Int): Long {
        return (toUnsignedInt(buf[offset]).toLong() shl 24) + (toUnsignedInt(buf[offset + 1]).toLong() shl 16) +
                (toUnsignedInt(buf[offset + 2]).toLong() shl 8) + toUnsignedInt(buf[offset + 3]).toLong()
    }

    /**
     * Converts from NTP time format into Unix epoch milliseconds
     */
    private fun readTimestamp(buf: ByteArray, offset: Int): Long {
        val seconds = readUnsignedInt(buf, offset)
        val fraction = readUnsignedInt(buf, offset + 4)
        // 2208988800 is the number of seconds between the 1900 NTP epoch and the 1970 Unix epoch.
        // The fraction is in units of 2^32 per second, so 0x80000000 becomes 500 ms.
        return (seconds - 2208988800L) * 1000 + fraction * 1000L / 0x100000000L
    }

    /** Writes [time] as an NTP timestamp; the lowest byte of the fraction is random. */
    private fun writeTimestamp(buf: ByteArray, offset: Int, time: Long) {
        var seconds = (time / 1000L).toLong()

        seconds += 2208988800L
        buf[offset] = (seconds shr 24).toByte()
        buf[offset + 1] = (seconds shr 16).toByte()
        buf[offset + 2] = (seconds shr 8).toByte()
        buf[offset + 3] = seconds.toByte()

        // Milliseconds within the second are scaled to units of 2^32. For example, 500 ms becomes
        // 0x80000000.
        val fractionSeconds = (time - (time / 1000L) * 1000L) * 0x100000000L / 1000L
        buf[offset + 4] = (fractionSeconds shr 24).toByte()
        buf[offset + 5] = (fractionSeconds shr 16).toByte()
        buf[offset + 6] = (fractionSeconds shr 8).toByte()
        buf[offset + 7] = (Math.random() * 255.0).toInt().toByte()
    }

    /**
     * Sends an SNTP request to [host] and returns the current time corrected by the server's
     * clock offset, in Unix epoch milliseconds, or null if the query fails.
     */
    fun queryServer(host: String, timeout: Int = 5000): Long? {
        val socket = try {
            DatagramSocket()
        } catch (e: Exception) {return null}

        try {
            // On timeout, receive throws, and the catch below turns that into null.
            socket.soTimeout = timeout
            val address = InetAddress.getByName(host)
            val buf = ByteArray(48)
            val packet = DatagramPacket(buf, buf.size, address, 123)

            buf[0] = 27 // NTP version 3, client mode

            val requestTicks = System.currentTimeMillis()
            val requestTime = SystemClock.elapsedRealtime()
            writeTimestamp(buf, 40, requestTicks)
            socket.send(packet)
            // The reply overwrites buf. Offset 24 then holds our transmit timestamp as echoed by
            // the server.
            socket.receive(DatagramPacket(buf, buf.size))
            val responseTime = SystemClock.elapsedRealtime()
            // The local time at the response is derived from the monotonic delta, so a wall-clock
            // change during the call does not skew it.
            val clockTime = requestTicks + (responseTime - requestTime)
            val originateTime = readTimestamp(buf, 24)
            val receiveTime = readTimestamp(buf, 32)
            val transmitTime = readTimestamp(buf, 40)
            // This is the SNTP offset, ((T2 - T1) + (T3 - T4)) / 2. For example, with T1=1000,
            // T2=1600, T3=1610 and T4=1020, the offset is (600 + 590) / 2 = 595.
            val clockOffset = (receiveTime - originateTime + (transmitTime - clockTime)) / 2
            // This adds the time spent since the reply arrived.
            return clockTime + clockOffset + (SystemClock.elapsedRealtime() - responseTime)
        } catch (ignored: Exception){
            return null
        } finally {
            socket.close()
        }
    }

    /**
     * Passes the network time, in Unix epoch milliseconds, to [onTime]; null when offline or
     * when no server answered.
     */
    fun requestTime(context: Context?, onTime: (Long?) -> Unit) {
        // A null context skips the connectivity check and queries anyway.
        val notConnected = context != null && !isConnected(context)
        if (notConnected) return onTime(null)
        BackgroundTasks.execute(Callback(onTime))
    }

    private class Callback internal constructor(private val onTime: (Long?) -> Unit): () -> Unit {

        override fun invoke() {
            val time = NtpClock.getTime()
            // onTime always runs on the main thread: directly if already there, otherwise it is
            // posted.
            val mainThread = Looper.getMainLooper().thread == Thread.currentThread()
            if(mainThread) {
                onTime(time)
            } else {
                val thisRef = weak(NtpClock)
                Handler(Looper.getMainLooper()).post(Runnable {
                    if(thisRef.get() != null) onTime(time)
                })
            }
        }
    }
}
