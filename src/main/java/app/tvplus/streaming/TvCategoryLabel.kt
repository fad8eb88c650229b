/*
 * Draws a category as small black padded text showing its name and channel count, so a category
 * named News with 12 channels reads "News (12)".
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

internal class TvCategoryLabel(
    val category: Category
) {
    @Composable
    operator fun invoke(
        surfaceScope: BoxScope
    ) {
        // The label's styling is the same as the channel name label's, keeping both lists uniform.
        Text(
            text = "${category.name} (${category.channelCount})",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = Color.Black,
            fontSize = 10.sp
        )
    }
}
