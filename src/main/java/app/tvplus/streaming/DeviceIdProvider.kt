/*
 * Produces a device identifier string by trying sources in a fixed order and returning the first
 * usable one. The Wi-Fi reported MAC comes first, then the address files under /sys/class/net,
 * then the hardware addresses of network interfaces that are up and not loopback. After those
 * comes the Android ID reshaped into colon-separated pairs. Each step catches any Throwable so
 * that a failing source just moves on to the next, and when all of them fail a fixed text is
 * returned.
 */
package app.tvplus.streaming

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object DeviceIdProvider {
    fun getDeviceId(context: Context): String {
        // 1. Try to get MAC address
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val macAddress = wifiManager?.connectionInfo?.macAddress
            // The values 02:00:00:00:00:00 and all zeros are rejected here, so the sysfs files are
            // tried next.
            if (!macAddress.isNullOrBlank() && 
                macAddress != "02:00:00:00:00:00" && 
                macAddress != "00:00:00:00:00:00") {
                return macAddress.uppercase()
            }
        } catch (e: Throwable) {
            // Ignore
        }

        // 2. Try to read from common sysfs paths
        val sysfsPaths = listOf(
            "/sys/class/net/wlan0/address",
            "/sys/class/net/wlan1/address",
            "/sys/class/net/wifi/address",
            "/sys/class/net/eth0/address",
            "/sys/class/net/eth1/address",
            "/sys/class/net/eth2/address",
            "/sys/class/net/ethernet/address",
            "/sys/class/net/enp0s3/address",
            "/sys/class/net/enp0s31f6/address"
        )
        
        for (path in sysfsPaths) {
            try {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    // File content is trimmed and upper-cased but its format is not checked; only
                    // blank or all-zero text moves on to the next path.
                    val address = file.readText().trim().uppercase()
                    if (address.isNotBlank() && address != "00:00:00:00:00:00") {
                        return address
                    }
                }
            } catch (e: Throwable) {
                // Ignore
            }
        }

        // 3. Try Java NetworkInterface
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                // Interfaces are taken in enumeration order, and the first with a non-empty,
                // non-zero hardware address wins.
                if (networkInterface.isLoopback || !networkInterface.isUp) continue
                val mac = networkInterface.hardwareAddress ?: continue
                if (mac.isEmpty()) continue
                // Each byte becomes two upper-case hex digits, so the bytes 0x0a and 0xff give
                // 0A:FF.
                val macString = mac.joinToString(":") { "%02X".format(it) }
                if (macString != "00:00:00:00:00:00") {
                    return macString
                }
            }
        } catch (e: Throwable) {
            // Ignore
        }

        // 4. Fallback to Android ID
        try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val hardwareBlacklist = "9774d56d682e549c"

            // An Android ID equal to the blacklisted constant is skipped just like a null or blank
            // one.
            if (!androidId.isNullOrBlank() && androidId != hardwareBlacklist) {
                // Convert to pseudo-MAC format
                val hex = androidId.take(12).padEnd(12, '0').uppercase()
                return hex.chunked(2).joinToString(":")
            }
        } catch (e: Throwable) {
            // Ignore
        }

        // 5. Final Fallback
        return "Not Available"
    }
}
