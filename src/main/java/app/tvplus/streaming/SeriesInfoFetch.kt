/*
 * Sends a GET to the given URL and decodes the response body as SeriesInfoResponse.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.http.HttpMethod

internal suspend fun fetchSeriesInfo(client: HttpClient, url: String): SeriesInfoResponse =
	client.request(url) { method = HttpMethod.Get }.body()
