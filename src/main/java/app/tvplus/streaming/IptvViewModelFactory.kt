/*
 * Supplies IptvViewModel instances to ViewModelProvider, passing each one the shared HttpClient
 * and Application held here.
 */
package app.tvplus.streaming

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.ktor.client.HttpClient

class IptvViewModelFactory(
    private val client: HttpClient,
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts requests for a supertype of IptvViewModel; any other class
        // throws.
        if (modelClass.isAssignableFrom(IptvViewModel::class.java)) {
            return IptvViewModel(client, application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
