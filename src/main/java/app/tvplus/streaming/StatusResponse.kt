/*
 * Decodes a status reply, keeping user_info as raw JSON, or null when the key is absent.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class StatusResponse(
        @SerialName("user_info") val userInfo: JsonElement? = null
)
