package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PendingNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String>?>,
) : FlowCollector<ForegroundNotificationState.NotificationData> {
    /**
     * Each emitted notification is stored as a Triple in the order title, message, imageUrl,
     * replacing the state's value.
     */
    override suspend fun emit(value: ForegroundNotificationState.NotificationData) {
        setPendingNotification(
            pendingNotification,
            Triple(value.title, value.message, value.imageUrl),
        )
    }
}
