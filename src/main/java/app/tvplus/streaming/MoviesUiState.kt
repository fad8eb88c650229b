/*
 * Immutable snapshot of the movies screen: categories, two movie lists, search text, loading flags
 * and an error message.
 */
package app.tvplus.streaming

/**
 * Defaults describe an empty, idle screen.
 */
data class MoviesUiState(
    val categories: List<MovieCategory> = emptyList(),
    val selectedCategory: MovieCategory? = null,
    val movies: List<Movie> = emptyList(),
    val allMovies: List<Movie> = emptyList(),
    val isLoadingCategories: Boolean = false,
    val isLoadingCounts: Boolean = false,
    val isLoadingMovies: Boolean = false,
    val errorMessage: String? = null,
    val categoriesLoaded: Boolean = false,
    val searchQuery: String = ""
)
