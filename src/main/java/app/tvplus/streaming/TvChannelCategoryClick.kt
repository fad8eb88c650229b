/*
 * Click handler for a category row that reports the chosen category, then moves focus to the
 * channel list.
 */
package app.tvplus.streaming

import androidx.compose.ui.focus.FocusRequester

internal class TvChannelCategoryClick(
    val onCategorySelect: (Category) -> Unit,
    val category: Category,
    val channelListFocusRequester: FocusRequester
) : () -> Unit {
    override fun invoke() {
        onCategorySelect(category)
        channelListFocusRequester.requestFocus()
    }
}
