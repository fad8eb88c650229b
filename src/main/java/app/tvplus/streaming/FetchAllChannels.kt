/*
 * Two suspend overloads fetch channel lists with Ktor: one from a caller-given URL converts the
 * body directly to IptvChannel, the other reads a fixed endpoint as text and decodes it with
 * JsonParser into Channel.
 */
package app.tvplus.streaming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

suspend fun fetchAllChannels(client: HttpClient, urlString: String): List<IptvChannel> {
    return client.get(urlString).body()
}

suspend fun fetchAllChannels(httpClient: HttpClient) : List<Channel> {
    val apiUrl = "https://media-host.example/api/v1/channels/player_api_channellist.json"

    val responseText: String = httpClient.get(apiUrl).body()

    val channels: List<Channel> = JsonParser.decodeFromString(responseText)

    return channels
}
