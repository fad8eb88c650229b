/*
 * Copies each foreground notification's title, message and optional image URL into shared Compose
 * state for the download screen to read.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadScreenNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String?>?>
) : FlowCollector<ForegroundNotificationState.NotificationData> {
    override suspend fun emit(value: ForegroundNotificationState.NotificationData) {
        // Each emission overwrites the previous value, so only the latest notification stays
        // pending.
        pendingNotification.value = Triple(value.title, value.message, value.imageUrl)
    }
}
