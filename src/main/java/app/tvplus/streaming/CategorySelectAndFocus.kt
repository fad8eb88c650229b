package app.tvplus.streaming

import androidx.compose.ui.focus.FocusRequester

// Selects a category and moves focus to the channel list
class CategorySelectAndFocus(
    private val onCategorySelect: (Category) -> Unit,
    private val category: Category,
    private val channelListFocusRequester: FocusRequester
) : Function0<Unit> {
    /**
     * One press both selects the category and hands navigation over to the channel list.
     */
    override fun invoke() {
        onCategorySelect(category)
        channelListFocusRequester.requestFocus()
    }
}
