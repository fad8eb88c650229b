/*
 * Renders one lazy-list row for a channel, in two variants. The catch-up row shows the channel
 * icon, a fixed archive subtitle and the selection state. The channel-list button shows only the
 * name. Each variant reads its channel by index from the list the class was built with.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChannelItemContent(
    private val items: List<Any?>,
    private val uiState: CatchupUiState,
    private val onChannelSelected: (IptvChannel) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        with(lazyItemScope) {
            // The cast is unchecked, so every entry of items must be an IptvChannel or this throws
            // ClassCastException.
            val channel = items[index] as IptvChannel
            // Selection compares stream ids. The click handler is remembered, keyed on the
            // callback and the channel, so recompositions reuse it.
            CatchupSelectableItem(
                    title = channel.name,
                    subtitle = stringResource(R.string.catch_up_archive_24h),
                    leadingImageUrl = channel.streamIcon,
                    selected = uiState.selectedChannel?.streamId == channel.streamId,
                    onClick = remember(onChannelSelected, channel) { ChannelClick(onChannelSelected, channel) },
            )
        }
    }
}

internal class ChannelListChannelItemContent(
    private val items: List<Channel>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // This is remembered with no keys, so the row keeps the same TvChannelNoopClick handler
        // for as long as it stays composed.
        val onClick: () -> Unit = remember { TvChannelNoopClick }

        // Unlike the category button, this button has no selected colour: every row uses the same
        // white fill.
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White.copy(alpha = 0.9f)
            )
        ) {
            Text(
                text = channel.name,
                color = Color.Black,
                fontSize = 10.sp
            )
        }
    }
}
