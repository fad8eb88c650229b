/*
 * Keeps only the channels whose streamId is in the UI state's favorite ids, in input order.
 */
package app.tvplus.streaming

internal fun IptvViewModel.favoriteChannels(channelsToFilter: List<IptvChannel>): List<IptvChannel> {
    return channelsToFilter.filter { channel ->
        _uiState.value.favoriteChannelIds.contains(channel.streamId)
    }
}
