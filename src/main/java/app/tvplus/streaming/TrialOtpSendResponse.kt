package app.tvplus.streaming

import kotlinx.serialization.Serializable

/** resendAfterSeconds is null when the server does not say how long to wait before a resend. */
@Serializable
data class TrialOtpSendResponse(
    val success: Boolean,
    val message: String,
    val resendAfterSeconds: Int? = null
)
