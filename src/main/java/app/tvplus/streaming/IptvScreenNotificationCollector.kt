/*
 * Collects notifications from a flow and writes each one's title, message and optional image URL
 * into shared state as a Triple, overwriting any earlier pending value.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class IptvScreenNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String?>?>,
) : FlowCollector<ForegroundNotificationState.NotificationData> {
    override suspend fun emit(notification: ForegroundNotificationState.NotificationData) {
        pendingNotification.value =
            Triple(notification.title, notification.message, notification.imageUrl)
    }
}
