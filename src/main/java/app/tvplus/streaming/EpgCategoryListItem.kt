/*
 * Renders the lazy list item at an index as a selectable row labelled with the category name.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class EpgCategoryListItem(
  private val items: List<Any>,
  private val selectedCategory: IptvCategory?,
  private val onCategoryClick: (IptvCategory) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    with(scope) {
      // Throws ClassCastException if that item isn't an IptvCategory.
      val category = items[index] as IptvCategory
      EpgSelectableRow(
        label = category.categoryName,
        selected = category.categoryId == selectedCategory?.categoryId,
        onClick = remember(onCategoryClick, category) { EpgCategoryListClickAction(onCategoryClick, category) },
      )
    }
  }
}
