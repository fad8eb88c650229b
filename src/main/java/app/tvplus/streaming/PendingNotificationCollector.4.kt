package app.tvplus.streaming

import androidx.compose.runtime.MutableState

class PendingNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String>?>
) {
    suspend fun collect() {
        // Each emitted notification is passed to PendingNotificationFlowCollector with this state.
        ForegroundNotificationState.notification.collect(
            PendingNotificationFlowCollector(pendingNotification)
        )
    }
}
