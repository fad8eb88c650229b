/*
 * Pointer handler that, only on phones and tablets, turns a tap into opening search with a cleared
 * query, writing two caller-owned MutableState flags.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class CatchupTopBarTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onSearchQueryChanged: (String) -> Unit,
    private val onSearchVisibilityChanged: (Boolean) -> Unit,
    private val hasGainedInitialFocus: MutableState<Boolean>,
    private val isSearchOpening: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Other devices return at once, so no tap detector is installed.
        if (!isMobileOrTablet) {
            return
        }
        // The query is cleared and both flags are set before visibility is raised.
        detectTapGestures(onTap = {
            onSearchQueryChanged("")
            hasGainedInitialFocus.value = false
            isSearchOpening.value = true
            onSearchVisibilityChanged(true)
        })
    }
}
