package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of the panel's EPG listings (get_simple_data_table / get_short_epg). Title and
 * description may come base64-encoded; times come as epoch seconds or as "yyyy-MM-dd HH:mm:ss".
 */
@Serializable
data class CatchupProgramDto(
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    @SerialName("start_timestamp") val startTimestamp: Long? = null,
    @SerialName("stop_timestamp") val stopTimestamp: Long? = null,
    @SerialName("now_playing") val nowPlaying: Int? = null,
    @SerialName("has_archive") val hasArchive: Int? = null
)
