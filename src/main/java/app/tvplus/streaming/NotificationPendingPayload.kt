/*
 * Serializable request body that carries only a device identifier.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPendingPayload(
    val deviceId: String
)
