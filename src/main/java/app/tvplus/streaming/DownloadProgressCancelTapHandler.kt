/*
 * Invokes onCancel on every detected tap, but only when isMobileOrTablet is true; otherwise invoke
 * returns at once and this handler reacts to no pointer input.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DownloadProgressCancelTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onCancel: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(onTap = { onCancel() })
    }
}
