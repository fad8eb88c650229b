/*
 * Decoded pending-notifications reply: success and message must be present, while a missing
 * notifications key decodes as empty.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PendingNotificationsResponse(
    val success: Boolean,
    val message: String,
    val notifications: List<RemoteNotificationMessage> = emptyList(),
)
