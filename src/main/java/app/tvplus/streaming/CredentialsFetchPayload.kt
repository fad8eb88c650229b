/*
 * Serializable holder for a single device ID string.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class CredentialsFetchPayload(
    val deviceId: String
)
