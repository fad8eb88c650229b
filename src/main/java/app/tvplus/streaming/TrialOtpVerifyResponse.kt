/*
 * Holds a success flag and message; verificationToken is null when its key is absent.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TrialOtpVerifyResponse(
    val success: Boolean,
    val message: String,
    val verificationToken: String? = null,
)
