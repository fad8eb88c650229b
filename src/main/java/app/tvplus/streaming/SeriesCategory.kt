/*
 * Serialized category record whose JSON keys are category_id and category_name, with count
 * defaulting to zero.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesCategory(
    @SerialName("category_id") val categoryId: String,
    @SerialName("category_name") val categoryName: String,
    val count: Int = 0
)
