/*
 * Groups an episode's display details; only the title is non-null.
 */
package app.tvplus.streaming

data class EpisodeDetails(
    val episodeTitle: String,
    val rating: String?,
    val releaseDate: String?,
    val genre: String?,
    val director: String?,
    val plot: String?,
    val cast: String?
)
