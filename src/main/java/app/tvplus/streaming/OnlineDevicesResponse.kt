/*
 * Serializable reply with a success flag, message and online devices; a missing count or device
 * list decodes as zero or empty.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class OnlineDevicesResponse(
    val success: Boolean,
    val message: String,
    val onlineCount: Int = 0,
    val devices: List<OnlineDeviceRecord> = emptyList(),
)
