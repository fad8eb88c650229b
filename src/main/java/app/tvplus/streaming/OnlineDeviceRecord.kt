/*
 * Holds one device session's identity, app and platform details, last-seen time and online flag as
 * serializable data.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

/**
 * Only deviceType may be absent when decoding; it then defaults to null.
 */
@Serializable
data class OnlineDeviceRecord(
    val deviceId: String,
    val sessionId: String,
    val appVersion: String,
    val platform: String,
    val deviceType: String? = null,
    val deviceModel: String,
    val deviceName: String,
    val lastSeenEpochSeconds: Long,
    val isOnline: Boolean,
)
