package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Lade alle Sender
 */
internal suspend fun fetchAllChannels(
    httpClient: HttpClient,
    url: String,
): List<EpgLiveStreamResponse> {
    // The whole response body is decoded as one channel list, so a body that is not a list fails
    // and throws.
    return httpClient.get(url).body<List<EpgLiveStreamResponse>>()
}
