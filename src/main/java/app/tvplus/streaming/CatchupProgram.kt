/*
 * Holds one catch-up listing whose start and stop are epoch seconds, converting them to
 * milliseconds for Date and formatting clock times with the device's default locale and time zone.
 */
package app.tvplus.streaming

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class CatchupProgram(
    val title: String,
    val description: String?,
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val rawStart: String? = null,
    val hasArchive: Boolean,
    val isNowPlaying: Boolean,
    val rating: String = ""
) {
    val startTimeMs: Long get() = startTimestamp * 1000L
    val endTimeMs: Long get() = stopTimestamp * 1000L

    /**
     * Each call builds a new formatter and gives 24-hour time such as 21:05.
     */
    fun getFormattedStartTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(startTimeMs))
    fun getFormattedEndTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(endTimeMs))
    fun getDuration(): Int = durationMinutes

    val formattedTimeRange: String
        get() {
            val fmt = SimpleDateFormat("dd MMM  HH:mm", Locale.getDefault())
            val startStr = fmt.format(Date(startTimestamp * 1000L))
            val stopStr = fmt.format(Date(stopTimestamp * 1000L))
            return "$startStr - $stopStr"
        }

    val durationMinutes: Int
        get() {
            // Example: start 1000 and stop 1030 give 30 seconds, which is raised to 60, so one
            // minute; a stop before the start also yields one minute.
            val durationSec = (stopTimestamp - startTimestamp).coerceAtLeast(60)
            return (durationSec / 60).toInt().coerceAtLeast(1)
        }
}
