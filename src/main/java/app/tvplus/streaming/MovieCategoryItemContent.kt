/*
 * Renders the category at index as a MovieCategoryItem, marked selected when its categoryId equals
 * selectedCategory's, with selection locked while isLoadingCategories is true.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MovieCategoryItemContent(
    private val items: List<MovieCategory>,
    private val selectedCategory: MovieCategory?,
    private val isLoadingCategories: Boolean,
    private val onCategorySelected: (MovieCategory) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // With no selection, the safe call yields null, so only a category whose own categoryId is
        // null could match.
        MovieCategoryItem(
            category = category,
            isSelected = category.categoryId == selectedCategory?.categoryId,
            selectionLocked = isLoadingCategories,
            onClick = onCategorySelected
        )
    }
}
