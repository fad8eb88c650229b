/*
 * Describes the series-detail JSON payload. The info object is required, while seasons and the
 * string-keyed episode lists default to null when the JSON omits them.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeriesInfoResponse(
    val info: SeriesInfo,
    @SerialName("seasons") val seasonsList: List<Season>? = null,
    @SerialName("episodes") val episodesMap: Map<String, List<Episode>>? = null
)
