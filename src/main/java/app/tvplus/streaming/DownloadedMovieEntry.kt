/*
 * Serializable downloaded movie with its uri; downloadedAt is serialized as downloaded_timestamp.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownloadedMovieEntry(
    val movie: Movie,
    val uri: String,
    @SerialName("downloaded_timestamp")
    val downloadedAt: Long
)
