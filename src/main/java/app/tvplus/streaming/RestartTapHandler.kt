/*
 * Pointer-input handler that runs the restart callback on a tap, but only on mobile or tablet
 * layouts.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class RestartTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onRestart: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // If the flag is false, no gestures are detected and the method returns at once, so taps
        // do nothing.
        if (isMobileOrTablet) {
            detectTapGestures(onTap = { onRestart() })
        }
    }
}
