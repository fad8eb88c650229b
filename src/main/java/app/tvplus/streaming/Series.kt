/*
 * Holds one series entry decoded by kotlinx.serialization, with SerialName mapping JSON keys such
 * as cover and cast onto other property names. Only seriesId and name are required, and every
 * other field falls back to null when absent.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Rating and run time are kept as strings, so callers must parse them. The key for releaseDate has
 * no SerialName, so it must match the property name exactly.
 */
@Serializable
data class Series(
    @SerialName("series_id") val seriesId: Int,
    val name: String,
    @SerialName("cover") val streamIcon: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val rating: String? = null,
    val plot: String? = null,
    @SerialName("episode_run_time") val duration: String? = null,
    val releaseDate: String? = null,
    val director: String? = null,
    val genre: String? = null,
    @SerialName("cast") val actors: String? = null,
    @SerialName("youtube_trailer") val youtubeTrailer: String? = null,
    @SerialName("last_modified") val lastModified: String? = null
)
