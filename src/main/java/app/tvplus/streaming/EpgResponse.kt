package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The panel's EPG answer (get_short_epg / get_simple_data_table). The clock fields may come at the
 * top level or inside server_info; every field defaults, so a bare listing still decodes.
 */
@Serializable
data class EpgResponse(
    @SerialName("epg_listings") val epgListings: List<EpgListing> = emptyList(),
    val timezone: String? = null,
    @SerialName("timestamp_now") val timestampNow: Long? = null,
    @SerialName("time_now") val timeNow: String? = null,
    @SerialName("server_info") val serverInfo: EpgServerInfo? = null
)

/** Epoch values above this are taken as milliseconds (seconds would be past the year 2286). */
private const val MAX_EPOCH_SECONDS = 9_999_999_999L

/** Epoch time in seconds, whether the panel sent seconds or milliseconds. */
fun normalizeEpochSeconds(value: Long): Long =
    if (value > MAX_EPOCH_SECONDS) value / 1000L else value
