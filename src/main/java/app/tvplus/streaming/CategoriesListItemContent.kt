/*
 * Draws the category at index as a CategoryItem. It marks the item as selected, and gives it the
 * focus requester, only when the category equals selectedCategory by ==.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

@Composable
fun LazyItemScope.CategoriesListItemContent(
    index: Int,
    items: List<IptvCategory>,
    selectedCategory: IptvCategory?,
    selectedItemFocusRequester: FocusRequester,
    onCategorySelected: (IptvCategory) -> Unit,
) {
    val category = items[index]
    CategoryItem(
        category = category,
        isSelected = category == selectedCategory,
        onClick = onCategorySelected,
        modifier = if (category == selectedCategory) {
            // When selectedCategory is null, no item carries the requester, so a focus request on
            // it has no target in this list.
            Modifier.focusRequester(selectedItemFocusRequester)
        } else Modifier,
    )
}
