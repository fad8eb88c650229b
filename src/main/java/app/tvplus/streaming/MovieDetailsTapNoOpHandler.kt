/*
 * On mobile or tablet, taps are detected but do nothing, since onTap is an empty lambda; otherwise
 * no detection runs at all.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MovieDetailsTapNoOpHandler(private val isMobileOrTablet: Boolean) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(onTap = {})
    }
}
