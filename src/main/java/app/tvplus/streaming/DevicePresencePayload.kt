/*
 * Carries one device presence event as a kotlinx-serializable record; platform is the only field
 * with a default, "android".
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class DevicePresencePayload(
    val deviceId: String,
    val sessionId: String,
    val eventType: String,
    val appVersion: String,
    val platform: String = "android",
    val deviceType: String,
    val deviceModel: String,
    val deviceName: String,
    val timestampEpochSeconds: Long
)
