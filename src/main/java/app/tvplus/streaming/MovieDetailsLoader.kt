/*
 * Fetches details for one movie from the view model and publishes them to Compose state.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState

class MovieDetailsLoader(
    private val viewModel: MoviesViewModel,
    private val movie: Movie,
    private val selectedMovie: MutableState<Movie?>,
    private val isLoadingDetails: MutableState<Boolean>
) {
    suspend fun load() {
        val details = viewModel.getMovieDetails(movie)
        selectedMovie.value = details
        // Reached only if the fetch returns without throwing.
        isLoadingDetails.value = false
    }
}
