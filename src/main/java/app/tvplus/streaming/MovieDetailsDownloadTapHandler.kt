/*
 * On mobile or tablet, each tap runs exactly one action chosen from flags fixed when the handler
 * is built: onOpenDownload, onCancelDownload, or setting showDownloadConfirm to true.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MovieDetailsDownloadTapHandler(
    private val isMobileOrTablet: Boolean,
    private val isDownloadComplete: Boolean,
    private val onOpenDownload: () -> Unit,
    private val isDownloadInProgress: Boolean,
    private val onCancelDownload: () -> Unit,
    private val showDownloadConfirm: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isMobileOrTablet) return@invoke
        detectTapGestures(
            onTap = {
                if (isDownloadComplete) {
                    // isDownloadComplete is checked first, so if both flags are true the tap calls
                    // onOpenDownload rather than cancelling.
                    onOpenDownload()
                } else {
                    if (isDownloadInProgress) {
                        onCancelDownload()
                    } else {
                        // Reached only when neither flag is true.
                        showDownloadConfirm.value = true
                    }
                }
            }
        )
    }
}
