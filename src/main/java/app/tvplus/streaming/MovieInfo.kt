/*
 * Holds movie details decoded from JSON with kotlinx.serialization; every field defaults to null,
 * so absent keys still decode.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The JSON key "releasedate" fills releaseDate, and audio stays an undecoded JsonElement,
 * accepting any JSON shape.
 */
@Serializable
data class MovieInfo(
    val plot: String? = null,
    val duration: String? = null,
    @SerialName("releasedate") val releaseDate: String? = null,
    val director: String? = null,
    val rating: String? = null,
    val genre: String? = null,
    val actors: String? = null,
    val audio: JsonElement? = null
)
