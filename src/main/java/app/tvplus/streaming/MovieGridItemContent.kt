/*
 * Renders one movie cell of a lazy grid by index, setting its favorite, recently-played and
 * multi-audio flags by checking the movie's streamId against each id set.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MovieGridItemContent(
    private val items: List<Movie>,
    private val favoriteIds: Set<Int>,
    private val recentlyPlayedIds: Set<Int>,
    private val multiAudioMovieIds: Set<Int>,
    private val onMovieSelected: (Movie) -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = items[index]
        // The click action is remembered per callback and movie, so recomposition reuses the same
        // instance until either one changes.
        MovieItem(
            movie = movie,
            isFavorite = movie.streamId in favoriteIds,
            isRecentlyPlayed = movie.streamId in recentlyPlayedIds,
            hasMultiAudio = movie.streamId in multiAudioMovieIds,
            onClick = remember(onMovieSelected, movie) { MovieSelectAction(onMovieSelected, movie) }
        )
    }
}
