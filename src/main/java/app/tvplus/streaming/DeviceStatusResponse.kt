/*
 * Serializable status reply with a device ID match flag, integer trial and plan statuses, and
 * optional timestamp strings.
 */
package app.tvplus.streaming

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStatusResponse(
    val device_id_match: Boolean,
    val trial_status: Int,
    val plan_status: Int,
    val trial_finish_time: String? = null,
    val trial_approved_time: String? = null,
    val trial_request_time: String? = null,
    val plan_expired_date: String? = null
)
