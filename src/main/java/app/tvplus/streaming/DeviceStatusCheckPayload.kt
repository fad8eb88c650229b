/*
 * Serializable request body that carries one device identifier for a status check.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStatusCheckPayload(
    val deviceId: String
)
