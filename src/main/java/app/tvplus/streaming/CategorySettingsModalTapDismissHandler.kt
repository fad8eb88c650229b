/*
 * A pointer handler that dismisses on any tap, but only on mobile or tablet. Otherwise invoke
 * returns at once and taps are not detected.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class CategorySettingsModalTapDismissHandler(
    private val isMobileOrTablet: Boolean,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (isMobileOrTablet) detectTapGestures(onTap = { onDismiss() })
    }
}
