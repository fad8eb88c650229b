package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Season(
    @SerialName("season_number") val seasonIdFromNumber: Int? = null,
    @SerialName("name") val seasonName: String? = null,
    @SerialName("season") val seasonIdFromSeason: Int? = null,
    val seriesId: Int? = null,
    @SerialName("air_date") val airDate: String? = null,
    @SerialName("cover") val coverUrl: String? = null,
) {
    /**
     * Prefers season_number over season, and is null only when the payload has neither field.
     */
    val seasonId: Int? get() = seasonIdFromNumber ?: seasonIdFromSeason
}
