/*
 * Draws a channel's name as small black padded text inside a box scope, using the category label's
 * styling but with no count.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TvChannelNameLabel(
    val channel: Channel
) {
    @Composable
    operator fun invoke(
        surfaceScope: BoxScope
    ) {
        // Only the name is shown, so a long name is left to the text's default wrapping.
        Text(
            text = channel.name,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.Black,
            fontSize = 10.sp
        )
    }
}
