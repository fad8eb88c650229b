/*
 * Gated by isMobileOrTablet: when true, every tap runs onClose; when false, invoke returns before
 * detectTapGestures starts, so taps are never seen here.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DownloadProgressCloseTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onClose: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(onTap = { onClose() })
    }
}
