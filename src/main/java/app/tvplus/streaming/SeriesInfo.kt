/*
 * Holds series details decoded by kotlinx.serialization; every field has a default, so absent keys
 * become null or an empty backdrop list.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the trailer and backdrop keys are renamed via SerialName; the other properties read JSON
 * keys of the same name.
 */
@Serializable
data class SeriesInfo(
    val plot: String? = null,
    val duration: String? = null,
    val releasedate: String? = null,
    val director: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val actors: String? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
    @SerialName("backdrop_path") val backdropPaths: List<String> = emptyList(),
)
