/*
 * Renders one EPG listing as a row of a lazy list. It shows a focusable TV Surface when the device
 * flag is set and a plain rounded Column otherwise. The class holds the listing list and the flag,
 * and invoke is called once per row index. Each path hands the listing to its own content
 * composable for the inner layout.
 */
package app.tvplus.streaming

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

internal class EpgProgramListItem(
    private val items: List<EpgListing>,
    private val isTelevision: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items. An out-of-range index throws, so the list's item count has
        // to match items.size.
        val program = items[index]
        if (isTelevision) {
            // A remembered no-op onClick makes the surface clickable, so focus shows the purple
            // container, 1.02 scale and white border, but selecting a row does nothing.
            Surface(
                onClick = remember { {} },
                modifier = Modifier.fillMaxWidth(),
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = Color.White.copy(alpha = 0.08f),
                    focusedContainerColor = Color(0xFF8000FF).copy(alpha = 0.85f),
                ),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
                border = ClickableSurfaceDefaults.border(
                    focusedBorder = Border(
                        border = BorderStroke(2.dp, Color.White),
                    ),
                ),
            ) {
                // The content object is built from the listing and then applied to the Surface's
                // content receiver.
                EpgProgramListBoxContent(program)(this)
            }
        } else {
            // There is no focus styling here. The translucent white fill and 8 dp corners match
            // the TV surface's unfocused look, with 10 dp of padding added.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                EpgProgramItemContent(program)
            }
        }
    }
}
