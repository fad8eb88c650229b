/*
 * Handles pointer input for the search field. On mobile or tablet, a tap clears the query, resets
 * the initial-focus flag, sets the opening flag and then shows the search, in that order.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EpgSearchTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onSearchQueryChanged: (String) -> Unit,
    private val onSearchVisibilityChanged: (Boolean) -> Unit,
    private val hasGainedInitialFocus: MutableState<Boolean>,
    private val isSearchOpening: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Other devices get no tap detector at all, so a tap there triggers none of these
        // callbacks.
        if (!isMobileOrTablet) return

        // A tap on the search field clears the query and opens the search
        detectTapGestures(
            onTap = {
                onSearchQueryChanged("")
                hasGainedInitialFocus.value = false
                isSearchOpening.value = true
                onSearchVisibilityChanged(true)
            },
        )
    }
}
