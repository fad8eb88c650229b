/*
 * Copies notifications from ForegroundNotificationState's flow into a Compose state holder as a
 * (title, message, imageUrl) triple. UI code that reads that state recomposes with the newest
 * notification.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class PendingNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String?>?>
) {
    /**
     * This suspends until the notification flow completes or the calling coroutine is cancelled,
     * so it should run in a scope tied to the screen's lifetime.
     */
    suspend fun collect() {
        ForegroundNotificationState.notification.collect(
            PendingNotificationFlowCollector(pendingNotification)
        )
    }
}

internal class PendingNotificationFlowCollector(
    private val pendingNotification: MutableState<Triple<String, String, String?>?>
) : FlowCollector<ForegroundNotificationState.NotificationData> {

    /**
     * Each emission overwrites the pending (title, message, imageUrl) triple, so only the latest
     * notification is kept.
     */
    override suspend fun emit(value: ForegroundNotificationState.NotificationData) {
        pendingNotification.value = Triple(value.title, value.message, value.imageUrl)
    }
}
