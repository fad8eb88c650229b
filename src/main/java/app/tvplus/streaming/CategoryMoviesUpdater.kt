/*
 * Requests the movies of each real category one after another, caches each list in the model and
 * writes per-category movie counts into the shared UI state. Because the requests run in sequence
 * inside invoke, counts reach the UI in category order, and the last state update also clears the
 * counts loading flag.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.update

internal class CategoryMoviesUpdater(
    private val categories: List<MovieCategory>,
    private val model: MoviesViewModel,
) {

    suspend operator fun invoke() {
        // The three built-in category IDs are dropped, so no request is sent for them.
        val real = categories.filter {
            it.categoryId != MoviesViewModel.RECENTLY_ADDED_CATEGORY_ID
                && it.categoryId != MoviesViewModel.RECENTLY_PLAYED_CATEGORY_ID
                && it.categoryId != MoviesViewModel.FAVORITES_CATEGORY_ID
        }
        // Counts are collected locally and published every fifth category,
        // after the last one, and once more when the loop is done.
        val counts = mutableMapOf<String, Int>()
        real.forEachIndexed { index, cat ->
            val url = "${Credentials.currentServerUrl}/player_api.php?username=" +
                "${Credentials.USERNAME}&password=${Credentials.PASSWORD}&" +
                "action=get_vod_streams&category_id=${cat.categoryId}"
            // A failed request gives null, so that category gets no count and no cache entry, and
            // it keeps its previous movieCount.
            val movies = model.safeApiCall(url) { apiUrl: String -> model.client.get(apiUrl).body<List<Movie>>() }.getOrNull()
            if (movies != null) {
                counts[cat.categoryId] = movies.size
                // Cache writes go through the model's movieCacheLock.
                synchronized(model.movieCacheLock) {
                    model.categoryMoviesCache[cat.categoryId] = movies
                }
            }
            // With 12 categories, counts are published at indices 0, 5, 10 and 11.
            if (index == real.lastIndex || index % 5 == 0) publishCounts(counts)
        }
        // Categories absent from counts keep their existing object unchanged.
        model._uiState.update { currentState ->
            currentState.copy(
                categories = currentState.categories.map { c ->
                    val count = counts[c.categoryId] ?: return@map c
                    c.copy(movieCount = count)
                },
                isLoadingCounts = false,
            )
        }
    }

    private fun publishCounts(counts: Map<String, Int>) {
        model._uiState.update { currentState ->
            currentState.copy(
                categories = currentState.categories.map { c ->
                    val count = counts[c.categoryId] ?: return@map c
                    c.copy(movieCount = count)
                },
            )
        }
    }
}
