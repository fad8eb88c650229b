/*
 * When isMobileOrTablet is true, each tap detected here calls onPlay; when false, invoke returns
 * at once and no tap detection is installed.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MovieDetailsPlayTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onPlay: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(onTap = { onPlay() })
    }
}
