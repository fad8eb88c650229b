/*
 * Draws the channel at index as a ChannelItem. Its favorite and EPG flags come from whether its
 * streamId is in favoriteChannelIds and in channelIdsWithEpg.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
fun LazyItemScope.ChannelsListItemContent(
    index: Int,
    items: List<IptvChannel>,
    favoriteChannelIds: Set<Int>,
    channelIdsWithEpg: Set<Int>,
    selectedChannel: IptvChannel?,
    selectedItemFocusRequester: FocusRequester,
    onChannelSelected: (IptvChannel) -> Unit,
    onChannelDoubleClick: () -> Unit,
) {
    val channel = items[index]
    val isFavorite = favoriteChannelIds.contains(channel.streamId)
    val hasEpg = channelIdsWithEpg.contains(channel.streamId)
    ChannelItem(
        channel = channel,
        isSelected = channel == selectedChannel,
        onClick = onChannelSelected,
        onDoubleClick = onChannelDoubleClick,
        modifier = if (channel == selectedChannel) {
            // Only a channel equal to selectedChannel gets the focus requester and the selected
            // state. When selectedChannel is null, no item gets either.
            Modifier.focusRequester(selectedItemFocusRequester)
        } else Modifier,
        isFavorite = isFavorite,
        hasEpg = hasEpg,
    )
}
