package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model specifically for VOD-categories (no parent category)
 */
@Serializable
data class MovieCategory(
    @SerialName("category_id") val categoryId: String,
    @SerialName("category_name") val categoryName: String,
    val movieCount: Int = 0
)
