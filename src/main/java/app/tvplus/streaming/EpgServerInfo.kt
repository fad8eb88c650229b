/*
 * Server time details read through kotlinx.serialization; every field defaults to null, so absent
 * keys still decode.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpgServerInfo(
    val timezone: String? = null,
    @SerialName("timestamp_now")
    val timestampNow: Long? = null,
    @SerialName("time_now")
    val timeNow: String? = null
)
