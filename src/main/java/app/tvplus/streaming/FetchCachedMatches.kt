/*
 * Searches the cached movies of the given categories on Dispatchers.Default, skipping categories
 * with no cached list and matching names case-insensitively.
 */
package app.tvplus.streaming

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MoviesViewModel.fetchCachedMatches(query: String, categoriesToSearch: List<MovieCategory>): List<Movie> {
    return withContext(Dispatchers.Default) {
        val results = categoriesToSearch.mapNotNull { category ->
            getCachedMovies(category.categoryId)
        }.flatten()

        // Repeated streamIds keep only their first match, and the list is then capped at
        // MAX_GLOBAL_RESULTS.
        results.filter { it.name.contains(query, ignoreCase = true) }
            .distinctBy { it.streamId }
            .take(MoviesViewModel.MAX_GLOBAL_RESULTS)
    }
}
