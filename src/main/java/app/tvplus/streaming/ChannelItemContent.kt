package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

internal class ChannelItemContent(
    private val items: List<Any?>,
    private val uiState: CatchupUiState,
    private val onChannelSelected: (IptvChannel) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        with(lazyItemScope) {
            // Throws ClassCastException if the list holds anything other than IptvChannel.
            val channel = items[index] as IptvChannel
            CatchupSelectableItem(
                    title = channel.name,
                    subtitle = "Archive: 24h",
                    iconUrl = channel.streamIcon,
                    isFocused = uiState.selectedChannel?.streamId == channel.streamId,
                    onClick = remember(onChannelSelected, channel) { ChannelClick(onChannelSelected, channel) },
            )
        }
    }
}
