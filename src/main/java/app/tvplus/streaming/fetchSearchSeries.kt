package app.tvplus.streaming

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

// =========================================
// Helper for searchSeriesAcrossCategories(): loads and parses the series of one category
// =========================================
internal suspend fun SeriesViewModel.fetchSearchSeries(url: String, category: SeriesCategory): List<Series> {
    // Exceptions propagate, so the caller's wrapper decides how a failed category is handled;
    // parser receives categoryName.
    return client.get(url).bodyAsText().let { response -> parseSeriesList(response, category.categoryName) }
}
