/*
 * Renders one lazy-list row for a category, in two variants: a catch-up row built from an untyped
 * item list, and a channel-list button built from typed categories. Each variant looks up its item
 * by index and checks it against the screen's UI state to mark selection. It then hands the
 * composable a remembered click-handler object that carries the category through to the callback.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CategoryItemContent(
    private val items: List<Any?>,
    private val uiState: CatchupUiState,
    private val onCategorySelected: (IptvCategory) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        with(lazyItemScope) {
            // The cast is unchecked, so every entry of items must be an IptvCategory or this
            // throws ClassCastException.
            val category = items[index] as IptvCategory
            // A missing channel count shows as 0. Selection compares category ids, so another
            // instance with the same id still shows as selected. The click handler is remembered,
            // keyed on the callback and the category, so recompositions reuse one object until
            // either of them changes.
            CatchupSelectableItem(
                    title = category.categoryName,
                    subtitle = stringResource(R.string.catch_up_channels_count, category.channelCount ?: 0),
                    selected = uiState.selectedCategory?.categoryId == category.categoryId,
                    onClick = remember(onCategorySelected, category) { CategoryClick(onCategorySelected, category) },
            )
        }
    }
}

internal class ChannelListCategoryItemContent(
    private val items: List<Category>,
    private val uiState: ChannelListUiState,
    private val onCategorySelect: (Category) -> Unit,
    private val channelListFocusRequester: FocusRequester
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int){
        val category = items[index]
        // This compares whole categories with ==, whereas the catch-up row compares only their
        // ids.
        val isSelected = category == uiState.selectedCategory

        // The handler also holds the focus requester, so it is rebuilt whenever the requester, the
        // callback or the category changes.
        val onClick = remember(onCategorySelect, category, channelListFocusRequester) {
            TvChannelCategoryClick(onCategorySelect, category, channelListFocusRequester)
        }


        // The selected row gets a translucent yellow fill and every other row a near-opaque white
        // fill.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = RoundedCornerShape(4.dp),

            colors = ButtonDefaults.buttonColors(
                containerColor = if (isSelected)
                    Color.Yellow.copy(alpha = 0.8f)
                else
                    Color.White.copy(alpha = 0.9f)
            )
        ) {
            CategoryRowLabel(category).Label()
        }
    }
}
