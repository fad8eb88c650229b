/*
 * Copies each foreground notification's title, message and image URL into pendingNotification as a
 * Triple while collection runs.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal suspend fun subscribeToForegroundNotifications(
    pendingNotification: MutableState<Triple<String, String, String?>?>
) {
    ForegroundNotificationState.notification.collect { data ->
        pendingNotification.value = Triple(data.title, data.message, data.imageUrl)
    }
}
