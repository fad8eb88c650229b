package app.tvplus.streaming

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

// =========================================
// Helper for searchSeriesAcrossCategories(): searches one category for the query
// =========================================
internal suspend fun CoroutineScope.searchCategoryTask(viewModel: SeriesViewModel, category: SeriesCategory, query: String): List<Series> {
    // Cancel early if the coroutine is no longer active
    if (!currentCoroutineContext().isActive) return emptyList()

    // Encoding keeps reserved characters in the id, such as & or =, from breaking the query
    // string.
    val encodedCatId = URLEncoder.encode(category.categoryId, "UTF-8")
    val url = "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_series&category_id=$encodedCatId"

    // A failed call gives null from getOrNull, so this category contributes an empty list instead
    // of an error.
    val result = viewModel.safeApiCall(url) { viewModel.fetchSearchSeries(it, category) }

    // Apply filtering if success
    return result.getOrNull()?.let { viewModel.filterSeries(it, query) } ?: emptyList()
}
