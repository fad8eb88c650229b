/*
 * Builds SeriesViewModel instances for ViewModelProvider, handing each one the HttpClient and
 * SeriesDataRepository passed to this factory's constructor.
 */
package app.tvplus.streaming

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.ktor.client.HttpClient

class SeriesViewModelFactory(private val client: HttpClient,private val seriesDataRepository: SeriesDataRepository) : ViewModelProvider.Factory{
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes only when modelClass is SeriesViewModel or one of its supertypes; every
        // other requested class reaches the exception below.
        if (modelClass.isAssignableFrom(SeriesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return SeriesViewModel(client,seriesDataRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
