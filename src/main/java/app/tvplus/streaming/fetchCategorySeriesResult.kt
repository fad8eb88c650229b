package app.tvplus.streaming

// =========================================
// Helper for fetchSeriesForCategory(): loads and parses the series of one category
// =========================================
internal suspend fun SeriesViewModel.fetchCategorySeriesResult(url: String, category: SeriesCategory): List<Series> {
    // Errors from the request or body read propagate uncaught; series are labelled with
    // categoryName, not categoryId.
    return fetchSearchSeries(url, category)
}
