/*
 * Request body that acknowledges one notification for one device, serialized with kotlinx.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class NotificationAckPayload(
    val deviceId: String,
    val notificationId: Long
)
