/*
 * Models the get_vod_info answer: info is required, while movie_data and its container_extension
 * may be missing and then decode as null.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer of get_vod_info: the movie's details and its stream data (container extension). */
@Serializable
data class VodInfoResponse(
    val info: MovieInfo,
    @SerialName("movie_data") val movieData: VodMovieData? = null
)

@Serializable
data class VodMovieData(
    @SerialName("container_extension") val containerExtension: String? = null
)
