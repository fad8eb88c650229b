package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents episode info metadata
 */
@Serializable
data class EpisodeInfo(
    val plot: String? = null,
    val duration: String? = null,
    @SerialName("releasedate")
    val releaseDate: String? = null,
    val rating: String? = null
)
