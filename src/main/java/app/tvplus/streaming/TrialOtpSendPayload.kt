/*
 * Serialisable request body carrying a device id and an email for a trial code.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TrialOtpSendPayload(
    val deviceId: String,
    val email: String
)
