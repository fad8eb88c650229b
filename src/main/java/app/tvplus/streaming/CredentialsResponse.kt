/*
 * Carries a username, password and server_urls string, serializable through kotlinx.serialization.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class CredentialsResponse(
    val username: String,
    val password: String,
    val server_urls: String
)
