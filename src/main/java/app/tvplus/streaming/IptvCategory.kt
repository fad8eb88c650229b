/*
 * Describes one channel category decoded with kotlinx.serialization from snake_case JSON keys;
 * channelCount may be absent from the JSON and then stays null.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IptvCategory(
    @SerialName("category_id") val categoryId: String,
    @SerialName("category_name") val categoryName: String,
    val channelCount: Int? = null
)
