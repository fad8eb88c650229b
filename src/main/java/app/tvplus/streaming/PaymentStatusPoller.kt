/*
 * Detects a completed payment for a device by comparing fetched plan status against a starting
 * snapshot, and reports it by setting a shared StateFlow to true. Each fetch goes through
 * requestPaymentStatus and then parsePaymentStatus. Failures are logged and skipped, so the loop
 * ends only on confirmation or coroutine cancellation.
 */
package app.tvplus.streaming

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal object PaymentStatusPoller {

    // Records the current plan as a baseline, then polls every five seconds
    // until a newly active or renewed plan shows up.
    suspend fun pollPaymentStatus(httpClient: HttpClient, deviceId: String, paymentConfirmedFlow: MutableStateFlow<Boolean>) {
        var baselineStatus: Int
        var baselineExpiry: String? = null
        try {
            val baseline = parsePaymentStatus(requestPaymentStatus(httpClient, deviceId))
            baselineStatus = baseline.planStatus
            baselineExpiry = baseline.planExpiredDate
            Log.d("PayPalPoll", "Baseline planStatus=$baselineStatus, expiry=$baselineExpiry")
        } catch (e: Exception) {
            Log.w("PayPalPoll", "Baseline poll failed: " + e.message)
            // A failed baseline counts as status 0 with a null expiry, so any later active status
            // is treated as new.
            baselineStatus = 0
        }

        while (true) {
            delay(5000L)
            try {
                val response = parsePaymentStatus(requestPaymentStatus(httpClient, deviceId))
                // Example: a baseline of 0 and a response of 1 counts as new. A baseline of 1 and
                // a response of 1 needs a non-null expiry that differs from the baseline expiry.
                val isNew = response.planStatus == 1 && baselineStatus != 1
                val isRenewal = response.planStatus == 1 && baselineStatus == 1 &&
                    response.planExpiredDate != null && response.planExpiredDate != baselineExpiry
                Log.d(
                    "PayPalPoll",
                    "Poll tick: planStatus=" + response.planStatus + ", expiry=" + response.planExpiredDate +
                        ", baseline=" + baselineStatus + "/" + baselineExpiry + ", new=" + isNew + ", renewal=" + isRenewal
                )
                if (isNew || isRenewal) {
                    Log.d("PayPalPoll", "Payment confirmed! Emitting to flow.")
                    paymentConfirmedFlow.value = true
                    // Returning right after setting the flag stops polling once the first
                    // confirmation arrives.
                    return
                }
            } catch (e: Exception) {
                Log.w("PayPalPoll", "Poll tick failed: " + e.message)
            }
        }
    }

    private suspend fun requestPaymentStatus(httpClient: HttpClient, deviceId: String): String {
        return httpClient.get("https://media-host.example/api/v2.0.0/payments/check_payment_status.php?device_id=" + deviceId).body<String>()
    }

    private fun parsePaymentStatus(payload: String): PaymentStatusResponse {
        // Unknown JSON keys are ignored, so extra response fields do not fail decoding. A new Json
        // instance is built on each call.
        val json = Json { ignoreUnknownKeys = true }
        return json.decodeFromString<PaymentStatusResponse>(payload)
    }
}
