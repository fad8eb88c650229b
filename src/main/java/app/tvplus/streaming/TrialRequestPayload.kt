/*
 * Serialisable request body carrying only the device id of a trial request.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class TrialRequestPayload(
    val deviceId: String
)
