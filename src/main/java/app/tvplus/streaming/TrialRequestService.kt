/*
 * Wraps the backend's HTTP endpoints for trial sign-up, email code verification, device status,
 * credential lookup, presence reporting, notification polling and acknowledgement, and push token
 * registration. Each device-scoped method first runs the id through normalizeMacAddress and
 * returns early without a network call when the result is empty. The trial and code methods always
 * return a response object, carrying "Network error" or a body excerpt on failure, while the rest
 * return null on failure. The only shared state is the injected client and the constant endpoint
 * strings, so the methods can be called in any order.
 */
package app.tvplus.streaming

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

class TrialRequestService(private val client: HttpClient) {

    private val tag = "TrialRequestService"

    /**
     * The trial endpoint also serves the two email code actions below through a query parameter.
     */
    private val BASE_URL = "https://backend.example/api/v2.0.0/trial_request/index.php"
    private val STATUS_CHECK_URL = "https://backend.example/api/v1/status_check/index.php"
    private val CREDENTIALS_URL = "https://backend.example/api/v1/credentials_fetch/index.php"
    private val DEVICE_PRESENCE_URL = "https://backend.example/api/v1/device_presence/index.php"
    private val DEVICE_NOTIFICATIONS_URL = "https://backend.example/api/v2.0.0/device_notifications/index.php"
    /**
     * Built from BASE_URL, which is initialized first because it is declared above.
     */
    private val TRIAL_OTP_SEND_URL = "${BASE_URL}?action=send_email_code"
    private val TRIAL_OTP_VERIFY_URL = "${BASE_URL}?action=verify_email_code"

    suspend fun submitTrialRequest(payload: TrialRequestPayload): TrialRequestResponse {
        // The caller's other fields are sent unchanged; only deviceId is replaced. An id that
        // fails normalization is still posted as "".
        val normalizedPayload = payload.copy(deviceId = normalizeMacAddress(payload.deviceId))
        val responseText = try {
            client.post(BASE_URL) {
                contentType(ContentType.Application.Json)
                setBody(normalizedPayload)
            }.bodyAsText()
        } catch (_: Exception) {
            // Any failure while sending or reading the body ends here, before parsing is tried.
            return TrialRequestResponse(false, "Network error")
        }

        return try {
            // ignoreUnknownKeys lets the server add fields without breaking decoding.
            Json { ignoreUnknownKeys = true }.decodeFromString<TrialRequestResponse>(responseText)
        } catch (_: Exception) {
            // A body that is not the expected JSON, such as an HTML error page, comes back with
            // false and its first 200 characters, so the caller can show something.
            TrialRequestResponse(false, responseText.take(200))
        }
    }

    suspend fun sendTrialEmailCode(deviceId: String, email: String): TrialOtpSendResponse {
        val normalizedDeviceId = normalizeMacAddress(deviceId)
        // Unlike submitTrialRequest, a bad id is rejected locally and no request is made.
        if (normalizedDeviceId.isEmpty()) return TrialOtpSendResponse(false, "Invalid deviceId")

        val responseText = try {
            client.post(TRIAL_OTP_SEND_URL) {
                contentType(ContentType.Application.Json)
                // The email is trimmed so stray spaces from user input do not reach the server.
                setBody(
                    TrialOtpSendPayload(
                        deviceId = normalizedDeviceId,
                        email = email.trim()
                    )
                )
            }.bodyAsText()
        } catch (_: Exception) {
            return TrialOtpSendResponse(false, "Network error")
        }

        return try {
            Json { ignoreUnknownKeys = true }.decodeFromString<TrialOtpSendResponse>(responseText)
        } catch (_: Exception) {
            TrialOtpSendResponse(false, responseText.take(200))
        }
    }

    suspend fun verifyTrialEmailCode(
        deviceId: String,
        email: String,
        code: String,
        whatsappNumber: String
    ): TrialOtpVerifyResponse {
        val normalizedDeviceId = normalizeMacAddress(deviceId)
        // The id is validated before the code, email and number are trimmed and sent.
        if (normalizedDeviceId.isEmpty()) return TrialOtpVerifyResponse(false, "Invalid deviceId")

        val responseText = try {
            client.post(TRIAL_OTP_VERIFY_URL) {
                contentType(ContentType.Application.Json)
                setBody(
                    TrialOtpVerifyPayload(
                        deviceId = normalizedDeviceId,
                        email = email.trim(),
                        code = code.trim(),
                        whatsappNumber = whatsappNumber.trim()
                    )
                )
            }.bodyAsText()
        } catch (_: Exception) {
            return TrialOtpVerifyResponse(false, "Network error")
        }

        return try {
            Json { ignoreUnknownKeys = true }.decodeFromString<TrialOtpVerifyResponse>(responseText)
        } catch (_: Exception) {
            TrialOtpVerifyResponse(false, responseText.take(200))
        }
    }

    suspend fun checkDeviceStatus(deviceId: String): DeviceStatusResponse? {
        val normalizedDeviceId = normalizeMacAddress(deviceId)
        // A bad id yields a non-null negative answer, while null is kept for HTTP and network
        // failures, so callers can tell the two apart.
        if (normalizedDeviceId.isEmpty()) return DeviceStatusResponse(false, 0, 0)
        if (deviceId == "Not Available") {
            return DeviceStatusResponse(false, 0, 0)
        }

        return try {
            val response = client.post(STATUS_CHECK_URL) {
                contentType(ContentType.Application.Json)
                setBody(DeviceStatusCheckPayload(normalizedDeviceId))
            }
            // A 200 with a body that does not decode also ends in null, through the catch below.
            if (response.status.value != 200) return null
            response.body<DeviceStatusResponse>()
        } catch (_: Exception) {
            null
        }
    }

    // Strips separators; returns the 12 hex digits in upper case, or "" if the input is not a MAC address.
    private fun normalizeMacAddress(input: String): String {
        val cleaned = input.replace(Regex("[^0-9A-Fa-f]"), "")
        if (cleaned.length != 12 || !cleaned.matches(Regex("[0-9A-Fa-f]{12}"))) return ""
        return cleaned.uppercase()
    }

    suspend fun fetchCredentials(deviceId: String): CredentialsResponse? {
        val normalizedDeviceId = normalizeMacAddress(deviceId)
        if (normalizedDeviceId.isEmpty()) {
            Log.w(tag, "Credential fetch skipped: invalid deviceId format.")
            return null
        }

        return try {
            val response = client.post(CREDENTIALS_URL) {
                contentType(ContentType.Application.Json)
                setBody(CredentialsFetchPayload(normalizedDeviceId))
            }
            // Even a 200 is rejected when username, password or server_urls is null or blank, so
            // callers never get a partial credential set.
            if (response.status.value == 200) {
                val payload = response.body<CredentialsResponse>()
                if (
                    payload.username.isNullOrBlank() ||
                    payload.password.isNullOrBlank() ||
                    payload.server_urls.isNullOrBlank()
                ) {
                    Log.w(tag, "Credential fetch returned empty required fields.")
                    null
                } else payload
            } else {
                // runCatching keeps a failed body read from replacing this log line with the
                // exception branch, logging "" instead.
                val responseBody = runCatching { response.bodyAsText().take(200) }.getOrDefault("")
                Log.w(tag, "Credential fetch failed: http=${response.status.value}, body=$responseBody")
                null
            }
        } catch (e: Exception) {
            // Only the exception's class and message are logged, not the device id.
            Log.w(tag, "Credential fetch exception: ${e::class.simpleName}: ${e.message}")
            null
        }
    }

    suspend fun sendDevicePresence(payload: DevicePresencePayload): DevicePresenceResponse? {
        val normalizedDeviceId = normalizeMacAddress(payload.deviceId)
        if (normalizedDeviceId.isEmpty()) return null

        return try {
            val response = client.post(DEVICE_PRESENCE_URL) {
                contentType(ContentType.Application.Json)
                // copy keeps every other presence field as the caller set it.
                setBody(payload.copy(deviceId = normalizedDeviceId))
            }
            if (response.status.value != 200) null else response.body<DevicePresenceResponse>()
        } catch (_: Exception) {
            null
        }
    }

    suspend fun fetchOnlineDevices(): OnlineDevicesResponse? {
        return try {
            // The presence endpoint with a query action and no device id, so no normalization
            // applies here.
            val response = client.get("${DEVICE_PRESENCE_URL}?action=list_online")
            if (response.status.value != 200) null else response.body<OnlineDevicesResponse>()
        } catch (_: Exception) {
            null
        }
    }

    suspend fun fetchPendingNotifications(deviceId: String): PendingNotificationsResponse? {
        val normalizedDeviceId = normalizeMacAddress(deviceId)
        if (normalizedDeviceId.isEmpty()) {
            Log.w(tag, "fetchPendingNotifications: empty deviceId after normalization")
            return null
        }

        return try {
            Log.d(tag, "fetchPendingNotifications: polling for deviceId=$normalizedDeviceId")
            val response = client.post("${DEVICE_NOTIFICATIONS_URL}?action=pending") {
                contentType(ContentType.Application.Json)
                setBody(NotificationPendingPayload(normalizedDeviceId))
            }
            // The body is read as text before the status check so it can be logged for every
            // response, including failures.
            val body = response.bodyAsText()
            Log.d(tag, "fetchPendingNotifications: http=${response.status.value} body=$body")

            if (response.status.value != 200) {
                Log.w(tag, "fetchPendingNotifications: non-200 status=${response.status.value}")
                return null
            }
            try {
                // isLenient also accepts loosely formatted JSON, such as unquoted keys or string
                // values.
                Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromString<PendingNotificationsResponse>(body)
            } catch (e: Exception) {
                Log.e(tag, "fetchPendingNotifications: JSON parse error: ${e.message} | body=$body")
                null
            }
        } catch (e: Exception) {
            Log.e(tag, "fetchPendingNotifications: network error: ${e::class.simpleName}: ${e.message}")
            null
        }
    }

    suspend fun acknowledgeNotification(deviceId: String, notificationId: Long): NotificationAckResponse? {
        val normalizedDeviceId = normalizeMacAddress(deviceId)
        // Non-positive ids are rejected locally, so an id of 0 never reaches the server.
        if (normalizedDeviceId.isEmpty() || notificationId <= 0L) return null

        return try {
            Log.d(tag, "acknowledgeNotification: acking id=$notificationId for deviceId=$normalizedDeviceId")
            val response = client.post("${DEVICE_NOTIFICATIONS_URL}?action=ack") {
                contentType(ContentType.Application.Json)
                setBody(NotificationAckPayload(normalizedDeviceId, notificationId))
            }
            val body = response.bodyAsText()
            Log.d(tag, "acknowledgeNotification: http=${response.status.value} body=$body")

            if (response.status.value != 200) {
                Log.w(tag, "acknowledgeNotification: non-200 status=${response.status.value}")
                return null
            }
            try {
                Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromString<NotificationAckResponse>(body)
            } catch (e: Exception) {
                // Unlike the pending call, the body is not repeated in this error log.
                Log.e(tag, "acknowledgeNotification: JSON parse error: ${e.message}")
                null
            }
        } catch (e: Exception) {
            Log.e(tag, "acknowledgeNotification: network error: ${e::class.simpleName}: ${e.message}")
            null
        }
    }

    suspend fun registerPushToken(payload: PushTokenRegistrationPayload): PushTokenRegistrationResponse? {
        val normalizedDeviceId = normalizeMacAddress(payload.deviceId)
        val normalizedToken = payload.pushToken.trim()
        // A token of only whitespace trims to "" and is rejected, as is any id that is not a MAC
        // address.
        if (normalizedDeviceId.isEmpty() || normalizedToken.isEmpty()) return null

        return try {
            val response = client.post("$DEVICE_NOTIFICATIONS_URL?action=register_push_token") {
                contentType(ContentType.Application.Json)
                // The trimmed values replace the originals in a copy, so the caller's payload
                // object is left as it was.
                setBody(
                    payload.copy(
                        deviceId = normalizedDeviceId,
                        pushToken = normalizedToken
                    )
                )
            }
            // Any status other than 200 gives null, without reading the body.
            if (response.status.value != 200) null else response.body<PushTokenRegistrationResponse>()
        } catch (_: Exception) {
            null
        }
    }
}
