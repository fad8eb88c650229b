/*
 * Renders one channel row of a lazy list by index, marking it selected when it equals
 * selectedChannel and favorite when its streamId is in favoriteChannelIds.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class FullScreenChannelItemContent(
    private val items: List<IptvChannel>,
    private val selectedChannel: IptvChannel?,
    private val favoriteChannelIds: Set<Int>,
    private val selectedItemFocusRequester: FocusRequester,
    private val onChannelSelected: (IptvChannel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        val isSelected = channel == selectedChannel
        // For example, streamId 7 with favoriteChannelIds {3, 7} shows as favorite.
        val isFavorite = channel.streamId in favoriteChannelIds

        // Only the selected row gets the focusRequester modifier, so requesting focus on
        // selectedItemFocusRequester targets that row; with no selected channel, no row carries
        // it.
        FullScreenChannelItem(
            channel = channel,
            isSelected = isSelected,
            isFavorite = isFavorite,
            onChannelSelected = onChannelSelected,
            rowModifier = if (isSelected) Modifier.focusRequester(selectedItemFocusRequester) else Modifier
        )
    }
}
