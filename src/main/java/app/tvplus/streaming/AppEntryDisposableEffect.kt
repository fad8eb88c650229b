/*
 * Disposal result that stops the presence manager, passing true, and then shuts down the
 * notification manager.
 */
package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult

class AppEntryDisposableEffect(
    private val presenceManager: DevicePresenceManager,
    private val notificationManager: DeviceNotificationManager
) : DisposableEffectResult {

    override fun dispose() {
        presenceManager.stop(true)
        notificationManager.shutdown()
    }
}
