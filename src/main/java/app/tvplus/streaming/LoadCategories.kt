package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.builtins.ListSerializer

/**
 * Downloads the category list as raw text, then decodes it with the shared JsonParser.
 */
suspend fun loadCategories(client: HttpClient): List<Category> =
    JsonParser.decodeFromString(
        ListSerializer(Category.serializer()),
        client.get("https://streaming-service.example/api/v1/channels/player_api_categorylist.json").body<String>(),
    )
