/*
 * Pointer handler that opens search when the user taps, on phones and tablets only. A tap clears
 * the query, sets the shared focus flag back to false, marks search as opening, and then asks for
 * search to be shown. Both flags are MutableState objects owned by the caller, so the caller sees
 * these writes.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LiveTvTopAppBarSearchTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onSearchQueryChanged: (String) -> Unit,
    private val onSearchVisibilityChanged: (Boolean) -> Unit,
    private val hasGainedInitialFocus: MutableState<Boolean>,
    private val isSearchOpening: MutableState<Boolean>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // On other devices no gesture detector starts, so taps on this element do nothing here.
        if (!isMobileOrTablet) return
        detectTapGestures(
            onTap = {
                onSearchQueryChanged("")
                hasGainedInitialFocus.value = false
                isSearchOpening.value = true
                onSearchVisibilityChanged(true)
            }
        )
    }
}
