/*
 * Launches folderPickerLauncher with a null input on each tap; unlike the other tap handlers here
 * it has no isMobileOrTablet check, so it listens for taps on every device.
 */
package app.tvplus.streaming

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DownloadConfirmFolderPickerTapHandler(
    private val folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                folderPickerLauncher.launch(null)
            }
        )
    }
}
