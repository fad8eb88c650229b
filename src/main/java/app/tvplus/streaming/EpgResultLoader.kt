/*
 * Calls fetchEpgListings with the held client on the IO dispatcher; callers invoke the instance
 * directly like a function.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EpgResultLoader(
    private val client: HttpClient,
) {
    suspend operator fun invoke(url: String): List<EpgListing> = withContext(Dispatchers.IO) {
        client.fetchEpgListings(url)
    }
}
