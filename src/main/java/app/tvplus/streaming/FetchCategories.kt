/*
 * Fetches IptvCategory items from a caller-given URL with one suspend Ktor GET.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun fetchCategories(client: HttpClient, urlString: String): List<IptvCategory> {
    return client.get(urlString).body()
}
