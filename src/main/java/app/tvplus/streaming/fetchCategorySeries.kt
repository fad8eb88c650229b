package app.tvplus.streaming

// =========================================
// Helper for fetchSeriesForCategory(): loads and parses the series of one category
// =========================================
internal suspend fun SeriesViewModel.fetchCategorySeries(url: String, category: SeriesCategory): List<Series> {
    // Request or body-read failures propagate to the caller; parsed series are tagged with the
    // category's name.
    return fetchSearchSeries(url, category)
}
