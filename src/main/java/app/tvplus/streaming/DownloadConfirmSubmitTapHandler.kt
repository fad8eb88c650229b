/*
 * On mobile or tablet, each tap hands the current text of editablePath to onConfirm; otherwise the
 * handler returns without detecting taps.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DownloadConfirmSubmitTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onConfirm: (String) -> Unit,
    private val editablePath: MutableState<String>,
    private val defaultSubPath: String
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(
            onTap = {
                val relative = editablePath.value.trim().ifBlank { defaultSubPath }
                onConfirm(relative)
            }
        )
    }
}
