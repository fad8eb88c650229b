/*
 * Runs fetchPrograms with the held client on the IO dispatcher and returns its listings to the
 * suspended caller.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EpgProgramsLoader(
    private val client: HttpClient,
) {
    suspend operator fun invoke(url: String): List<EpgListing> = withContext(Dispatchers.IO) {
        fetchPrograms(client, url)
    }
}
