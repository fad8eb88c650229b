/*
 * Downloads a URL through the model's client and decodes the body into a MovieCategory list.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

internal class CategoriesResultFetcher(private val model: MoviesViewModel) {

    suspend operator fun invoke(url: String): List<MovieCategory> {
        return model.client.get(url).body()
    }
}
