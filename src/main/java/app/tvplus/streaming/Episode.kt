/*
 * Holds one series episode decoded with kotlinx.serialization; every field is nullable and
 * defaults to null, so absent JSON keys decode as null.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds three properties to snake_case JSON keys.
 */
@Serializable
data class Episode(
    val id: String? = null,
    @SerialName("episode_num") val episodeNumber: Int? = null,
    val title: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val seriesId: Int? = null,
    val seasonId: Int? = null,
    val url: String? = null,
    val info: EpisodeInfo? = null,
    @SerialName("season") val seasonNumberFromApi: Int? = null
)
