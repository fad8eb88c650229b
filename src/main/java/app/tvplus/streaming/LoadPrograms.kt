/*
 * Fetches the URL, decodes its body as an EpgResponse, and returns only its listings.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun fetchPrograms(
    httpClient: HttpClient,
    url: String,
): List<EpgListing> {
    val response = httpClient.get(url).body<EpgResponse>()
    return response.epgListings
}
