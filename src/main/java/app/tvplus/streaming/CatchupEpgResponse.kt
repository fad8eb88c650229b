/*
 * Serializable wrapper decoding the epg_listings array, empty when the key is absent.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatchupEpgResponse(
    @SerialName("epg_listings")
    val epgListings: List<CatchupProgramDto> = emptyList()
)
