/*
 * Decodes a plan status and expiry from snake_case JSON keys; a missing status becomes 0 and a
 * missing expiry becomes null.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatusResponse(
    @SerialName("plan_status")
    val planStatus: Int = 0,
    @SerialName("plan_expired_date")
    val planExpiredDate: String? = null
)
