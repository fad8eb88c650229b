package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Merges matches from cached and freshly fetched categories into the shared allResults and
 * seenIds, deduplicating by streamId and stopping at 200 results.
 */
internal class CategorySearch(
        private val categoriesToSearch: List<MovieCategory>,
        private val allResults: MutableList<Movie>,
        private val seenIds: MutableSet<Int>,
        private val onResultsUpdate: (List<Movie>) -> Unit,
        private val lastUpdateTime: Ref.LongRef,
        private val viewModel: MoviesViewModel,
        private val query: String
) {

        suspend fun search(scope: CoroutineScope): List<Movie> {
                // Categories missing from the in-memory cache have to be fetched from the server.
                val uncachedCategories =
                        categoriesToSearch.filter { viewModel.getCachedMovies(it.categoryId) == null }

                // Search locally cached movies on the default dispatcher first.
                val immediateResults =
                        withContext(Dispatchers.Default) {
                                categoriesToSearch.flatMap { category ->
                                        val cachedMovies = viewModel.getCachedMovies(category.categoryId)
                                        if (cachedMovies != null) {
                                                viewModel.filterMovies(cachedMovies, query)
                                        } else {
                                                emptyList()
                                        }
                                }
                        }
                if (immediateResults.isNotEmpty()) {
                        // Cached matches are deduplicated by streamId and held to the 200 cap too.
                        // Recording them in seenIds lets the network loop skip movies already shown.
                        allResults.addAll(immediateResults.filter { seenIds.add(it.streamId) }.take(MoviesViewModel.MAX_GLOBAL_RESULTS))
                        onResultsUpdate(allResults.toList())
                }

                // Only fetch network data for categories that aren't already cached.
                val categoryResults =
                        uncachedCategories.map { category ->
                                scope.async {
                                        // Skips the request if this coroutine was cancelled before
                                        // it started.
                                        if (!coroutineContext.isActive) return@async emptyList<Movie>()

                                        val url =
                                                "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_vod_streams&category_id=${category.categoryId}"

                                        val result = viewModel.safeApiCall(url = url) { viewModel.client.get(it).body<List<Movie>>() }
                                        if (result.isSuccess) {
                                                val movies = result.getOrThrow()
                                                // Several fetches can finish at once, so cache
                                                // writes go through movieCacheLock.
                                                synchronized(viewModel.movieCacheLock) {
                                                        viewModel.categoryMoviesCache[category.categoryId] = movies
                                                }
                                                // Filter and return results
                                                viewModel.filterMovies(movies, query)
                                        } else {
                                                emptyList()
                                        }
                                }
                        }

                // Collect results as they arrive and update UI incrementally
                for (categoryResult in categoryResults) {
                        if (!coroutineContext.isActive) break

                        // Results are awaited in category order, so a slow early category holds
                        // back updates for later ones that have already finished.
                        val results = categoryResult.await()

                        // Add new unique results
                        for (movie in results) {
                                if (!seenIds.contains(movie.streamId)) {
                                        allResults.add(movie)
                                        seenIds.add(movie.streamId)
                                }

                                // Stop if we have too many total results
                                if (allResults.size >= MoviesViewModel.MAX_GLOBAL_RESULTS) {
                                        // The limit is checked after every movie, including
                                        // duplicates. If the cache alone gave 200 matches, the
                                        // first fetched movie returns them.
                                        return allResults.take(MoviesViewModel.MAX_GLOBAL_RESULTS)
                                }
                        }

                        // Debounced UI updates
                        val currentTime = System.currentTimeMillis()
                        // Publishes when 200 ms have passed since the last update, or once 20
                        // results exist. From then on, every category that finishes triggers an
                        // update.
                        if (allResults.isNotEmpty() &&
                                        (currentTime - lastUpdateTime.element >= 200 ||
                                                allResults.size >= 20)
                        ) {
                                onResultsUpdate(allResults.toList())
                                lastUpdateTime.element = currentTime
                        }
                }

                // Final update to ensure all results are shown
                if (allResults.isNotEmpty()) {
                        // Sends the full list even if the last debounced update already did.
                        onResultsUpdate(allResults)
                }

                return allResults
        }
}
