/*
 * Pointer-input handler that, on phones and tablets only, opens search on a tap: it clears the
 * query, resets initial focus and marks search as opening and visible.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class SearchTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onSearchQueryChanged: (String) -> Unit,
    private val hasGainedInitialFocus: MutableState<Boolean>,
    private val isSearchOpening: MutableState<Boolean>,
    private val isSearchVisible: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // On other devices it returns at once, so this handler reacts to no taps.
        if (!isMobileOrTablet) return
        detectTapGestures(
            onTap = {
                onSearchQueryChanged("")
                hasGainedInitialFocus.value = false
                isSearchOpening.value = true
                isSearchVisible.value = true
            }
        )
    }
}
