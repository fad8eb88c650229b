/*
 * Builds CatchupViewModel instances for ViewModelProvider, giving each one the HttpClient and
 * Application captured when the factory was constructed.
 */
package app.tvplus.streaming

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import io.ktor.client.HttpClient

class CatchupViewModelFactory(
    private val client: HttpClient,
    private val application: Application // Application is a context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts a request for CatchupViewModel or for any supertype of it.
        if (modelClass.isAssignableFrom(CatchupViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CatchupViewModel(client, application) as T
        }
        // Any other requested class fails here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
