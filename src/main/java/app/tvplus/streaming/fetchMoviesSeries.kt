package app.tvplus.streaming

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

// =========================================
// Helper for fetchSeriesForCategory(): loads and parses the series of one category
// =========================================
internal suspend fun SeriesViewModel.fetchMoviesSeries(url: String, category: SeriesCategory): List<Series> {
    // Request or body-read failures propagate to the caller; parsed series are tagged with the
    // category's name.
    return client.get(url).bodyAsText().let { response -> parseSeriesList(response, category.categoryName) }
}
