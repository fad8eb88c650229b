/*
 * Downloads the stored URL with the model's client and returns the response body as text.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get

internal class ManifestQuickFetcher(private val model: MoviesViewModel, private val url: String) {
    suspend operator fun invoke(): String {
        return model.client.get(url).body<String>()
    }
}
