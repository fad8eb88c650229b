package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PendingNotificationCollector<T>(
    private val pendingNotification: MutableState<Triple<String, String, String>?>,
) : FlowCollector<ForegroundNotificationState.NotificationData> {
    override suspend fun emit(value: ForegroundNotificationState.NotificationData) {
        // Each emission overwrites the pending (title, message, imageUrl) triple, dropping any
        // unread value.
        pendingNotification.value = Triple(value.title, value.message, value.imageUrl)
    }
}
