/*
 * Server reply to a notification acknowledgement: a success flag with a message.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class NotificationAckResponse(
    val success: Boolean,
    val message: String
)
