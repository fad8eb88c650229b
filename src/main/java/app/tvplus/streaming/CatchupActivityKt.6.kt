package app.tvplus.streaming

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Returns [timestamp] when it is positive. Otherwise parses [fallbackDateTime]
 * ("yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd HH:mm") as UTC and returns seconds from epoch.
 * Returns null if it cannot be resolved.
 */
internal fun resolveTimestampSeconds(timestamp: Long?, fallbackDateTime: String?): Long? {
    // Zero or negative counts as missing.
    if (timestamp != null && timestamp > 0L) return timestamp

    if (fallbackDateTime.isNullOrBlank()) return null
    val raw = fallbackDateTime.trim()

    // Seconds pattern goes first: parse ignores trailing text, so the minute pattern would accept
    // a full timestamp and drop its seconds.
    val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
    for (p in patterns) {
        runCatching {
            val sdf = SimpleDateFormat(p, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val ms = sdf.parse(raw)?.time ?: return@runCatching
            // Non-local return exits the whole function; 1500 ms becomes 1.
            return ms / 1000L
        }
    }
    return null
}

// Decodes Base64 as UTF-8 text; falls back to the input when it isn't valid Base64.
private fun decodeBase64OrRaw(value: String): String {
    return runCatching {
        String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
    }.getOrElse {
        value
    }
}
