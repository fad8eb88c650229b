/*
 * Renders the lazy list item at an index as a selectable channel row with a trailing EPG marker.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class EpgChannelListItem(
  private val items: List<Any>,
  private val channelIdsWithEpg: Set<Any>,
  private val selectedChannel: IptvChannel?,
  private val onChannelClick: (IptvChannel) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    with(scope) {
      // Throws ClassCastException if that item isn't an IptvChannel.
      val channel = items[index] as IptvChannel
      // Selected only when a channel is selected and its streamId matches; the marker alpha is
      // 0.95 for ids in channelIdsWithEpg, else 0.28, and the click object is remembered per
      // handler and channel.
      EpgSelectableRow(
        label = channel.name,
        selected = selectedChannel != null && channel.streamId == selectedChannel.streamId,
        trailingMarker = "EPG",
        // The marker is bright only for channels that have EPG data.
        markerColor =
          Color.White.copy(
            alpha = if (channel.streamId in channelIdsWithEpg) 0.95f else 0.28f,
          ),
        onClick = remember(onChannelClick, channel) { EpgChannelListClickAction(onChannelClick, channel) },
      )
    }
  }
}
