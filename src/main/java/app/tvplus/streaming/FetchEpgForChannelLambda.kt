/*
 * Fetches the short EPG for one channel and writes it into the view model's UI state. run builds
 * the player_api URL from Credentials and calls it through model.safeApiCall. On both success and
 * failure it first checks that this channel is still the selected one before touching state. On
 * success, buildEpgResult turns the response into the current program, upcoming list, time and
 * timezone.
 */
package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private class FetchEpgForChannelLambda(
    private val channel: IptvChannel,
    private val model: IptvViewModel
) {
    suspend fun run() {
        // The stream id is captured before the network call, so the later checks compare against
        // the channel this request was made for.
        val channelId = channel.streamId
        val url = buildString {
            // Trailing slashes are trimmed so that a server URL ending in "/" still gives a single
            // slash before player_api.php.
            append(Credentials.currentServerUrl.trimEnd('/'))
            append("/player_api.php?username=")
            append(Credentials.USERNAME)
            append("&password=")
            append(Credentials.PASSWORD)
            append("&action=get_short_epg&stream_id=")
            append(channel.streamId)
        }
        model.safeApiCall(url) { requestUrl ->
            model.client.get(requestUrl).body<EpgResponse>()
        }.onSuccess { response ->
            val listings = response.epgListings
            val selected = model._uiState.value.selectedChannel
            // Drop the result if another channel has been selected in the meantime
            if (selected != null && selected.streamId == channelId) {
                // The four values are destructured by position, so they must stay in this order.
                // The work runs on Dispatchers.Default rather than the caller's dispatcher.
                val (current, upcoming, nowSeconds, timezone) = withContext(Dispatchers.Default) {
                    model.buildEpgResult(response, listings)
                }
                // update applies the copy to the latest state, so fields changed by other
                // coroutines since the check are kept.
                model._uiState.update { state ->
                    state.copy(
                        currentProgram = current,
                        epgPrograms = upcoming,
                        currentTimeSeconds = nowSeconds,
                        epgServerTimezone = timezone
                    )
                }
            }
        }.onFailure {
            // Failure clears the EPG of the channel still selected; the timestamp is in seconds.
            if (model._uiState.value.selectedChannel?.streamId == channelId) model._uiState.update {
                it.copy(
                    currentProgram = null,
                    epgPrograms = emptyList(),
                    currentTimeSeconds = System.currentTimeMillis() / 1000L,
                    epgServerTimezone = null
                )
            }
        }
    }
}
