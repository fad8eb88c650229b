/*
 * Flow collector that copies each notification's title, message and optional image URL into shared
 * state as a Triple, replacing any earlier pending value.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class AppEntryNotificationCollector(
    private val pendingNotification: MutableState<Triple<String, String, String?>?>
) : FlowCollector<ForegroundNotificationState.NotificationData> {

    override suspend fun emit(value: ForegroundNotificationState.NotificationData) {
        pendingNotification.value = Triple(value.title, value.message, value.imageUrl)
    }
}
