/*
 * Holds series-screen state whose defaults describe an empty, idle screen: no categories,
 * selection or series, all four Boolean flags false, no error and a blank search query.
 */
package app.tvplus.streaming

data class SeriesUiState(
    val categories: List<SeriesCategory> = emptyList(),
    val selectedCategory: SeriesCategory? = null,
    val series: List<Series> = emptyList(),
    val isLoading: Boolean = false,
    val isCategoriesLoaded: Boolean = false,
    val isLoadingCounts: Boolean = false,
    val isLoadingResults: Boolean = false,
    val errorMessage: String? = null,
    val searchQuery: String = ""
)
