/*
 * Turns a series-list response into a count without parsing JSON. It does this by counting
 * occurrences of the quoted series_id key.
 */
package app.tvplus.streaming

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

internal class SeriesCountFetcher(
    private val model: SeriesViewModel,
) : suspend (String) -> Int {
    override suspend fun invoke(url: String): Int {
        val responseBody = model.client.get(url).bodyAsText().trim()
        // "false", blank text or a JSON object counts as zero; otherwise three keys split into
        // four pieces, giving 3.
        return when {
            responseBody.equals("false", ignoreCase = true) -> 0
            responseBody.isBlank() -> 0
            responseBody.startsWith("{") -> 0
            else -> responseBody.split("\"series_id\"").size - 1
        }
    }
}
