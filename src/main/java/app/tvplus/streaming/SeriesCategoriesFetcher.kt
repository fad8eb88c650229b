/*
 * Supplies a suspend function that requests a URL through the model's HTTP client and decodes the
 * body into series categories.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

internal class SeriesCategoriesFetcher(
    private val model: SeriesViewModel,
) : suspend (String) -> List<SeriesCategory> {
    override suspend fun invoke(url: String): List<SeriesCategory> {
        return model.client.get(url).body()
    }
}
