/*
 * Pairs a played movie with its last-play time, serialized as "timestamp".
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecentlyPlayedEntry(
    val movie: Movie,
    @SerialName("timestamp")
    val lastPlayedTimestamp: Long
)
