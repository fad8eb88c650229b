/*
 * Serializable result with a required success flag and message, so decoding fails if either field
 * is missing.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRegistrationResponse(
    val success: Boolean,
    val message: String
)
