/*
 * Creates MoviesViewModel instances for the lifecycle library from a shared HTTP client and movie
 * data repository, and throws for any other requested class.
 */
package app.tvplus.streaming

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.ktor.client.HttpClient

class MoviesViewModelFactory(
    private val client: HttpClient,
    private val movieDataRepository: MovieDataRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches supertypes, so a request for ViewModel itself gets a
        // MoviesViewModel.
        if (modelClass.isAssignableFrom(MoviesViewModel::class.java)) {
            return MoviesViewModel(client, movieDataRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
