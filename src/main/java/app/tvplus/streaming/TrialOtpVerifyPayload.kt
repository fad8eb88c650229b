/*
 * Serializable device id, email and code; whatsappNumber uses the key whatsapp_number and defaults
 * to empty when absent.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrialOtpVerifyPayload(
    val deviceId: String,
    val email: String,
    val code: String,
    @SerialName("whatsapp_number")
    val whatsappNumber: String = "",
)
