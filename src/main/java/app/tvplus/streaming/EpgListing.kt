/*
 * Holds one serializable listing with title, optional description and start/stop timestamps; the
 * title and description getters Base64-decode on every read, keeping the raw text if decoding
 * throws, and every time value passes through normalizeEpochSeconds first.
 */
package app.tvplus.streaming

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpgListing(
    @SerialName("title") private val _title: String,
    @SerialName("start_timestamp") val startTimestamp: Long,
    @SerialName("stop_timestamp") val stopTimestamp: Long,
    @SerialName("description") private val _description: String? = null
) {

    val startSeconds: Long
        get() = normalizeEpochSeconds(startTimestamp)

    val stopSeconds: Long
        get() = normalizeEpochSeconds(stopTimestamp)


    // Title may arrive Base64-encoded; falls back to the raw value if decoding fails
    val title: String
        get() = try {
            String(Base64.decode(_title, Base64.DEFAULT))
        } catch (e: Exception) {
            _title
        }


    val description: String?
        get() = _description?.let {
            try {
                String(Base64.decode(it, Base64.DEFAULT))
            } catch (e: Exception) {
                it
            }
        }


    fun getFormattedTime(timestamp: Long): String {
        return try {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Date takes milliseconds, so seconds are multiplied by 1000; normalized 3600 becomes
            // 3,600,000 ms, shown as "01:00" when the default time zone is UTC.
            sdf.format(Date(normalizeEpochSeconds(timestamp) * 1000))
        } catch (e: Exception) {
            "N/A"
        }
    }
}
