/*
 * Case-insensitive name match over the current uiState's allChannels; an empty query keeps every
 * channel.
 */
package app.tvplus.streaming

fun filterChannelsByName(viewModel: IptvViewModel, query: String): List<IptvChannel> {
    return viewModel.uiState.value.allChannels.filter { channel ->
        channel.name.contains(query, ignoreCase = true)
    }
}
