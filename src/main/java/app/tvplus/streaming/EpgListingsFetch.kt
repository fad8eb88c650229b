/*
 * Sends a GET request to the given URL and decodes the body as EpgResponse, returning its
 * epgListings.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

suspend fun HttpClient.fetchEpgListings(fetchUrl: String): List<EpgListing> =
    request {
        url(fetchUrl)
        method = HttpMethod.Get
    }.body<EpgResponse>().epgListings
