/*
 * Pointer input block that selects its season on tap, but only on mobile and tablet devices.
 */
package app.tvplus.streaming

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that detects season taps on mobile and tablet devices
 */
internal class SeasonTapHandler(
    private val isMobileOrTablet: Boolean,
    private val onSeasonSelected: (Season) -> Unit,
    private val season: Season
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // On other devices the block returns at once, so no taps are detected.
        if (isMobileOrTablet) {
            detectTapGestures(onTap = SeasonTapAction(onSeasonSelected, season))
        }
    }
}
