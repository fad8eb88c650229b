/*
 * Models a remote notification for kotlinx.serialization; missing imageUrl and createdAt fields
 * decode as null.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class RemoteNotificationMessage(
    val notificationId: Long,
    val title: String,
    val message: String,
    val imageUrl: String? = null,
    val createdAt: String? = null,
)
