/*
 * Fetches a series count for each ordinary category, one request after another, and writes the
 * counts into the model's shared UI state. Requests go through the model's safeApiCall with a
 * SeriesCountFetcher. Counts are published in batches while the loop runs, and again in a final
 * pass that also ends the counts-loading flag.
 */
package app.tvplus.streaming

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.flow.update

internal class SeriesCategoryCountUpdater(
    private val fetchedCategories: List<SeriesCategory>,
    private val model: SeriesViewModel,
) {
    suspend fun update() {
        // Skips the recently added, recently played and favorites categories, so only server-side
        // categories get a count request.
        val standardCategories = fetchedCategories.filter {
            it.categoryId != SeriesViewModel.RECENTLY_ADDED_CATEGORY_ID &&
                it.categoryId != SeriesViewModel.RECENTLY_PLAYED_CATEGORY_ID &&
                it.categoryId != SeriesViewModel.FAVORITES_CATEGORY_ID
        }
        // Keyed by category id; a category whose request fails is never added, so it keeps its
        // existing count.
        val countMap = mutableMapOf<String, Int>()

        standardCategories.forEachIndexed { index, category ->
            val encodedId = URLEncoder.encode(category.categoryId, "UTF-8")
            // The id is URL-encoded so characters such as spaces or ampersands cannot break the
            // query string.
            val url = "${Credentials.currentServerUrl}/player_api.php" +
                "?username=${Credentials.USERNAME}" +
                "&password=${Credentials.PASSWORD}" +
                "&action=get_series" +
                "&category_id=$encodedId"

            val result = model.safeApiCall(url, SeriesCountFetcher(model))
            if (result.isSuccess) {
                countMap[category.categoryId] = result.getOrThrow()
            } else {
                Log.e("SeriesViewModel", "Failed to get count for category ${category.categoryName}.", result.exceptionOrNull())
            }

            // Publish partial counts every few categories and after the last one
            if (index == standardCategories.lastIndex || index % 5 == 0) {
                model._uiState.update { currentState ->
                    currentState.copy(
                        categories = currentState.categories.map { category ->
                            category.copy(count = countMap[category.categoryId] ?: category.count)
                        }
                    )
                }
            }
        }

        // Runs even when every request failed, so isLoadingCounts is always cleared once the loop
        // finishes.
        model._uiState.update { currentState ->
            currentState.copy(
                categories = currentState.categories.map { category ->
                    category.copy(count = countMap[category.categoryId] ?: category.count)
                },
                isLoadingCounts = false
            )
        }
    }
}
