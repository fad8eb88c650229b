/*
 * Holds one live channel entry decoded with kotlinx.serialization, mapping the snake_case JSON
 * keys onto camelCase properties.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless streamId, name and streamIcon are present; every other field falls back to
 * null, or isFavorite to false, when its key is missing.
 */
@Serializable
data class IptvChannel(
    @SerialName("stream_id") val streamId: Int,
    val name: String,
    @SerialName("stream_icon") val streamIcon: String,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("tv_archive") val tvArchive: Int? = null,
    @SerialName("tv_archive_duration") val tvArchiveDuration: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    val isFavorite: Boolean = false
)
