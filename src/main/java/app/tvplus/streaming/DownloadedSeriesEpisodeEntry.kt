/*
 * Serializable record linking a series episode to its stored uri; downloadedAt is written under
 * the key downloaded_timestamp.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DownloadedSeriesEpisodeEntry(
    val series: Series,
    val episode: Episode,
    val uri: String,
    @SerialName("downloaded_timestamp") val downloadedAt: Long,
)
