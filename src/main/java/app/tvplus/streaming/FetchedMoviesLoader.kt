/*
 * GETs the url and decodes the response body into movies.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun MoviesViewModel.getFetchedMovies(url: String): List<Movie> = client.get(url).body()
