/*
 * When disposed, it saves the list's first visible item index and that item's pixel scroll offset
 * into savedScrollState. For example, item 12 scrolled up by 30px gives ScrollPosition(12, 30).
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class CategoriesListScrollDisposable(
    private val savedScrollState: MutableState<ScrollPosition?>,
    private val lazyListState: LazyListState,
) : DisposableEffectResult {
    override fun dispose() {
        savedScrollState.value = ScrollPosition(
            index = lazyListState.firstVisibleItemIndex,
            offset = lazyListState.firstVisibleItemScrollOffset,
        )
    }
}
