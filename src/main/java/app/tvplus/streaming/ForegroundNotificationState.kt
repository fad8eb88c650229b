/*
 * Passes foreground notification events to collectors through a hot SharedFlow. showNotification
 * emits without suspending, and dismissNotification does nothing.
 */
package app.tvplus.streaming

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ForegroundNotificationState {
    data class NotificationData(
        val id: Long,
        val title: String,
        val message: String,
        val imageUrl: String?
    )
    
    /**
     * There is no replay and one buffer slot: an event sent with no subscriber is dropped, and one
     * sent while a slow collector still holds the slot is lost.
     */
    private val _notification = MutableSharedFlow<NotificationData>(extraBufferCapacity = 1)
    val notification: SharedFlow<NotificationData> = _notification.asSharedFlow()
    
    fun showNotification(id: Long, title: String, message: String, imageUrl: String?) {
        /**
         * tryEmit's result is ignored, so a rejected event vanishes silently.
         */
        _notification.tryEmit(NotificationData(id, title, message, imageUrl))
    }
    
    fun dismissNotification() {
        // No-op
    }
}
