/*
 * Pointer-input handler that toggles a favorite on a tap, but only on mobile or tablet layouts.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FavoriteTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onToggleFavorite: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // If the flag is false, no gestures are detected and the method returns at once, so taps
        // do nothing.
        if (isMobileOrTablet) {
            detectTapGestures(onTap = { onToggleFavorite() })
        }
    }
}
