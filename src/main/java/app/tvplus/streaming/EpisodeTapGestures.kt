package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input of an episode card: on mobile and tablet devices a tap runs the card's tap handler;
 * elsewhere no tap detection runs.
 */
internal class EpisodeTapGestures(
    private val isMobileOrTablet: Boolean,
    private val tapHandler: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (isMobileOrTablet) {
            detectTapGestures(onTap = { tapHandler() })
        }
    }
}
