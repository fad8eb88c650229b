/*
 * Pointer handler for series search on phones and tablets. A tap clears the query through
 * onSearchQueryChanged, marks the search as opening and visible, and resets hasGainedInitialFocus
 * so focus is taken again.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SeriesSearchTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onSearchQueryChanged: (String) -> Unit,
    private val hasGainedInitialFocus: MutableState<Boolean>,
    private val isSearchOpening: MutableState<Boolean>,
    private val isSearchVisible: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // On other devices invoke returns at once, so no taps are detected.
        if (isMobileOrTablet) {
            detectTapGestures(onTap = {
                onSearchQueryChanged("")
                hasGainedInitialFocus.value = false
                isSearchOpening.value = true
                isSearchVisible.value = true
            })
        }
    }
}
