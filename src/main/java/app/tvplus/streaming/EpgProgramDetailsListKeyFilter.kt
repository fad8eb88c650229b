/*
 * Key filter for the program details list that returns true for the key-down events it treats as
 * handled, deciding Down by the list's scroll state.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EpgProgramDetailsListKeyFilter(
    private val lazyListState: LazyListState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
    return event.type == KeyEventType.KeyDown &&
        when (event.key) {
            // At the last item canScrollForward is false, so Down returns true; while more items
            // remain below, Down returns false.
            Key.DirectionDown -> !lazyListState.canScrollForward // Prevent scrolling beyond the end of the list
            // Left and Right return true whatever the scroll position.
            Key.DirectionLeft, Key.DirectionRight -> true
            else -> false
        }
    }
}
