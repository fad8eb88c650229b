/*
 * Holds a decoded PayPal order reply; snake_case JSON keys map to properties, and absent fields
 * decode as null.
 */
package app.tvplus.streaming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaypalOrderResponse(
    @SerialName("approval_url") val approvalUrl: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    val error: String? = null,
)
