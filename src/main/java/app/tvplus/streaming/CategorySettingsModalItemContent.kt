/*
 * Draws the category at index and marks it hidden when its categoryId is in hiddenCategoryIds. The
 * top item gets firstItemFocusRequester on its modifier. The close-button requester is passed as
 * the first-item requester only at the top, and as the last-item requester only at the bottom.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
fun LazyItemScope.CategorySettingsModalItemContent(
    index: Int,
    items: List<IptvCategory>,
    firstItemFocusRequester: FocusRequester,
    closeButtonFocusRequester: FocusRequester,
    visibleCategories: List<IptvCategory>,
    hiddenCategoryIds: Set<String>,
    onToggleVisibility: (IptvCategory) -> Unit,
) {
    val category = items[index]
    val isHidden = hiddenCategoryIds.contains(category.categoryId)
    val isTop = index == 0
    // Bottom is measured against visibleCategories, not items. With 5 visible categories, index 4
    // is bottom, and an empty list has lastIndex -1, so no item is bottom.
    val isBottom = index == visibleCategories.lastIndex

    CategoryVisibilityItem(
        category = category,
        isHidden = isHidden,
        onToggleVisibility = onToggleVisibility,
        modifier = if (isTop) {
            Modifier.focusRequester(firstItemFocusRequester)
        } else Modifier,
        firstItemFocusRequester = closeButtonFocusRequester.takeIf { isTop },
        lastItemFocusRequester = closeButtonFocusRequester.takeIf { isBottom },
    )
}
