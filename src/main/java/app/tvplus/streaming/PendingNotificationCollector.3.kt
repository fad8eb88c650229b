package app.tvplus.streaming

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class PendingNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String?>?>
) : FlowCollector<ForegroundNotificationState.NotificationData> {

    /**
     * Each emission overwrites the pending triple, so only the latest notification is kept.
     */
    override suspend fun emit(value: ForegroundNotificationState.NotificationData) {
        pendingNotification.value = Triple(value.title, value.message, value.imageUrl)
    }
}
