/*
 * Picks up to RECENT_MOVIES_TARGET_COUNT movies on Dispatchers.Default, one per streamId, highest
 * streamId first.
 */
package app.tvplus.streaming

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recentMovies(allRecentMovies: List<Movie>): List<Movie> {
    return withContext(Dispatchers.Default) {
        // For example, streamIds 5, 9, 5 give 9, 5.
        allRecentMovies
            .distinctBy { it.streamId }
            .sortedByDescending { it.streamId }
            .take(MoviesViewModel.RECENT_MOVIES_TARGET_COUNT)
    }
}
