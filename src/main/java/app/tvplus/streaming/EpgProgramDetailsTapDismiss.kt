/*
 * Pointer input handler that calls onDismiss on any tap, but only on mobile or tablet; on other
 * devices it sets up no gesture detection at all.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class EpgProgramDetailsTapDismiss(
    private val isMobileOrTablet: Boolean,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (isMobileOrTablet) {
            detectTapGestures(onTap = { onDismiss() })
        }
    }
}
