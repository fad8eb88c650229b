package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Lade die Sender von der angegebenen URL
 */
internal suspend fun fetchChannels(
    httpClient: HttpClient,
    url: String,
): List<IptvChannel> {
    // Decoded like fetchAllChannels; an empty response list is returned as an empty list.
    return httpClient.get(url).body<List<IptvChannel>>()
}
