/*
 * Taps call onDismiss only when isMobileOrTablet is true; with it false the handler exits before
 * any gesture detection, so it reacts to no taps.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MovieDetailsDismissTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onDismiss: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(onTap = { onDismiss() })
    }
}
