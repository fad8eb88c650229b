/*
 * Describes one stream entry decoded by kotlinx.serialization, mapping the JSON keys stream_id,
 * stream_icon and category_id onto properties.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    @SerialName("stream_id") val id: Int,
    val name: String,
    @SerialName("stream_icon") val icon: String,
    @SerialName("category_id") val categoryId: String
)
