/*
 * Defines a movie record that kotlinx.serialization reads from JSON, mapping snake_case keys onto
 * Kotlin properties.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only streamId, name and streamIcon have no defaults, so decoding fails when any of them is
 * missing; every other field falls back to null when absent.
 */
@Serializable
data class Movie(
    @SerialName("stream_id") val streamId: Int,
    val name: String,
    @SerialName("stream_icon") val streamIcon: String,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val rating: String? = null,
    val plot: String? = null,
    val duration: String? = null,
    @SerialName("releasedate") val releaseDate: String? = null,
    val director: String? = null,
    val genre: String? = null,
    val actors: String? = null
)
