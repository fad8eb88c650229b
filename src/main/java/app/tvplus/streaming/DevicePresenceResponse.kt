/*
 * Holds a success flag and a message; onlineCount defaults to null when omitted.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class DevicePresenceResponse(
    val success: Boolean,
    val message: String,
    val onlineCount: Int? = null
)
