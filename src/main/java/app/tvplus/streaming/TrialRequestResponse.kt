/*
 * Serialisable trial answer made of a success flag and the server's message.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TrialRequestResponse(
    val success: Boolean,
    val message: String
)
