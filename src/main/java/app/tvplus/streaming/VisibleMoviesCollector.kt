/*
 * Flow collector that passes each emitted list of visible movies to the view model's
 * preScanVisibleMovies.
 */
package app.tvplus.streaming

import kotlinx.coroutines.flow.FlowCollector

internal class VisibleMoviesCollector(
    private val viewModel: MoviesViewModel
) : FlowCollector<List<Movie>> {
    override suspend fun emit(value: List<Movie>) {
        viewModel.preScanVisibleMovies(value)
    }
}
