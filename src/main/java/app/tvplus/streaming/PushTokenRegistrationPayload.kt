/*
 * Serializable request body registering a device's push token; the provider defaults to "fcm" and
 * the device details are optional nulls.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRegistrationPayload(
    val deviceId: String,
    val pushToken: String,
    val provider: String = "fcm",
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val deviceName: String? = null
)
