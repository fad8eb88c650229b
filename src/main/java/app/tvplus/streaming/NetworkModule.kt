/*
 * Builds one shared kotlinx JSON setup and a factory that gives each caller a new Ktor client. The
 * client runs on the OkHttp engine and decodes and encodes bodies with that setup.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The one JSON set-up of the app: unknown keys are ignored, defaults are written. */
val JsonParser = Json {
    ignoreUnknownKeys = true
    // Lenient mode also accepts loosely formatted JSON, such as unquoted strings.
    isLenient = true
    encodeDefaults = true
}

object NetworkModule {
    /** A new client on every call; the caller closes it. */
    fun provideHttpClient(): HttpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(JsonParser) }
    }
}
