/*
 * Pointer handler for the player view that maps taps to a full-screen toggle or to an overlay
 * interaction. The choice depends on device type and full-screen state. Both of those are fixed
 * when the handler is constructed, so a new handler must be built when they change.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PlayerViewTapHandler(
    private val isMobileOrTablet: Boolean,
    private val isFullScreen: Boolean,
    private val onToggleFullScreen: () -> Unit,
    private val showOverlay: MutableState<Boolean>,
    private val overlayInteractionCount: MutableState<Int>
) : PointerInputEventHandler {

    // On mobile or in full screen a single tap shows the overlay and a double tap toggles full screen.
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, detectTapGestures waits out the double-tap timeout before it
        // calls onTap, so single taps take effect after a short delay.
        detectTapGestures(
            onTap = {
                if (!isMobileOrTablet && !isFullScreen) {
                    // On a non-mobile device outside full screen, a single tap enters full screen
                    // directly and leaves the overlay untouched.
                    onToggleFullScreen()
                    return@detectTapGestures
                }
                markOverlayInteraction(showOverlay, overlayInteractionCount)
            },
            onDoubleTap = {
                if (isMobileOrTablet || isFullScreen) {
                    onToggleFullScreen()
                }
            }
        )
    }
}
