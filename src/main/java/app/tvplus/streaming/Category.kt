/*
 * Serializable category record that maps the JSON keys category_id and category_name onto id and
 * name.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Category(
    @SerialName("category_id") val id: String,
    @SerialName("category_name") val name: String,
    val channelCount: Int = 0
)
