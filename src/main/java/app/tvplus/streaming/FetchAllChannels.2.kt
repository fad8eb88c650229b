package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun fetchAllChannels(httpClient: HttpClient) : List<Channel> {
    val apiUrl = "https://media-host.example/api/v1/channels/player_api_channellist.json"

    val responseText: String = httpClient.get(apiUrl).body()

    // Throws if the response is not JSON matching a list of Channel.
    val channels: List<Channel> = JsonParser.decodeFromString(responseText)

    return channels
}
