/*
 * Draws one category row per lazy-list index, looking the category up in items and passing the
 * loading flag and click callback through to SeriesCategoryItem unchanged.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders each category row in the vertical list.
 */
class SeriesCategoryListItemContent(
    private val items: List<SeriesCategory>,
    private val selectedCategory: SeriesCategory?,
    private val isLoadingCounts: Boolean,
    private val onCategorySelected: (SeriesCategory) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Selection is decided by comparing categoryId values, not by object identity.
        SeriesCategoryItem(
            category = category,
            isSelected = category.categoryId == selectedCategory?.categoryId,
            isLoadingCounts = isLoadingCounts,
            onClick = onCategorySelected
        )
    }
}
