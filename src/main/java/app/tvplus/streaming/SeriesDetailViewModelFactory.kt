/*
 * Builds SeriesDetailViewModel with its client, starting series and favorite persistence, which a
 * no-argument factory could not supply. Any other requested class throws IllegalArgumentException.
 */
package app.tvplus.streaming

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.ktor.client.HttpClient

class SeriesDetailViewModelFactory(
	private val client: HttpClient,
	private val initialSeries: Series,
	private val favoritePersistence: FavoritePersistence
) : ViewModelProvider.Factory {
	@Suppress("UNCHECKED_CAST")
	override fun <T : ViewModel> create(modelClass: Class<T>): T {
		if (modelClass.isAssignableFrom(SeriesDetailViewModel::class.java)) {
			return SeriesDetailViewModel(client, initialSeries, favoritePersistence) as T
		}
		throw IllegalArgumentException("Unknown ViewModel class")
	}
}
