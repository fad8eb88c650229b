package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Lade alle Kategorien
 */
internal suspend fun fetchCategories(
    httpClient: HttpClient,
    url: String,
): List<IptvCategory> {
    // The body must decode to a category list; decoding errors reach the caller uncaught.
    return httpClient.get(url).body<List<IptvCategory>>()
}
