/*
 * Suspends on a Ktor GET to the URL and decodes the response body into channels.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun IptvViewModel.requestChannelsResult(url: String): List<IptvChannel> {

    return client.get(url).body()
}
