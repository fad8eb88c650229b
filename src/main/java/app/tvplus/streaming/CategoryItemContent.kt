package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

internal class CategoryItemContent(
    private val items: List<Any?>,
    private val uiState: CatchupUiState,
    private val onCategorySelected: (IptvCategory) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        with(lazyItemScope) {
            // Throws ClassCastException if the list holds anything other than IptvCategory.
            val category = items[index] as IptvCategory
            CatchupSelectableItem(
                    title = category.categoryName,
                    subtitle = "${category.channelCount ?: 0} channels",
                    isFocused = uiState.selectedCategory?.categoryId == category.categoryId,
                    onClick = remember(onCategorySelected, category) { CategoryClick(onCategorySelected, category) },
            )
        }
    }
}
