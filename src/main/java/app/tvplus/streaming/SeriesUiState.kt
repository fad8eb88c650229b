package app.tvplus.streaming

/**
 * Separate loading flags let categories, counts and series each show their own progress.
 */
data class SeriesUiState(
    val categories: List<SeriesCategory> = emptyList(),
    val selectedCategory: SeriesCategory? = null,
    val series: List<Series> = emptyList(),
    val isLoadingCategories: Boolean = false,
    val isLoadingCounts: Boolean = false,
    val isLoadingSeries: Boolean = false,
    val error: String? = null,
    val searchQuery: String = ""
)
