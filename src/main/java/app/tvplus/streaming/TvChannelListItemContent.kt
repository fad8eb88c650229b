/*
 * Builds one row of the category list for a lazy list: it looks up the category at the given index
 * and draws it as a clickable TV surface with the category label inside. Rows are coloured by
 * whether they hold the selected category and whether they have focus. Clicking one selects it and
 * moves focus to the channel list.
 */
package app.tvplus.streaming

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

class TvChannelListItemContent(
    val items: List<Category>,
    val uiState: ChannelListUiState,
    val onCategorySelect: (Category) -> Unit,
    val channelListFocusRequester: FocusRequester
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must be within items; an out-of-range index throws.
        val category = items[index]
        // Plain equality against the state's selected category decides the highlight, so an equal
        // copy also counts as selected.
        val isSelected = category == uiState.selectedCategory
        Surface(
            onClick = remember(onCategorySelect, category, channelListFocusRequester) {
                TvChannelCategoryClick(onCategorySelect, category, channelListFocusRequester)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(4.dp)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (isSelected) {
                    // A selected row stays yellow whether or not it has focus, and focus only
                    // raises its opacity.
                    Color.Yellow.copy(alpha = 0.8f)
                } else {
                    Color.White.copy(alpha = 0.9f)
                },
                focusedContainerColor = if (isSelected) {
                    Color.Yellow.copy(alpha = 0.95f)
                } else {
                    // An unselected row turns orange only while focused.
                    Color(0xFFFFA500).copy(alpha = 0.8f)
                }
            ),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(width = 3.dp, color = Color(0xFF0066CC))
                )
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f)
        ) {
            TvCategoryLabel(category)(this)
        }
    }
}
