package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MovieGridItemContent(
    private val items: List<Any>,
    private val favoriteIds: Set<Any>,
    private val recentlyPlayedIds: Set<Any>,
    private val multiAudioMovieIds: Set<Any>,
    private val onMovieSelected: (Movie) -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a Movie; any other type throws ClassCastException here.
        val movie = items[index] as Movie
        // Remembering the action keeps one click lambda across recompositions until the callback
        // or movie changes.
        MovieItem(
            movie = movie,
            isFavorite = movie.streamId in favoriteIds,
            isRecentlyPlayed = movie.streamId in recentlyPlayedIds,
            hasMultiAudio = movie.streamId in multiAudioMovieIds,
            onClick = remember(onMovieSelected, movie) { MovieSelectAction(onMovieSelected, movie) }
        )
    }
}
