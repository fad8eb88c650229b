/*
 * Requests a fresh verification code for the stored pending trial email and writes the result into
 * the OTP screen's Compose state: a status message and, on success, a new resend deadline.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal suspend fun resendTrialEmail(
        trialRequestService: TrialRequestService,
        deviceId: String,
        pendingTrialEmail: MutableState<String>,
        isVerifyingOtp: MutableState<Boolean>,
        otpStatusMessage: MutableState<String>,
        otpResendAvailableAtMillis: MutableState<Long>,
        otpClockNowMillis: MutableState<Long>,
    ) {
        val resend = trialRequestService.sendTrialEmailCode(deviceId, pendingTrialEmail.value)
        // Cleared once the call returns, whether or not the resend succeeded.
        isVerifyingOtp.value = false
        if (resend.success) {
            otpStatusMessage.value = resend.message.ifBlank { "New verification code sent." }
            // The server's wait hint is clamped to 10–180 s and defaults to 30 s, so null gives
            // 30, 5 gives 10 and 600 gives 180.
            val resendAfterSeconds = (resend.resendAfterSeconds ?: 30).coerceIn(10, 180)
            otpResendAvailableAtMillis.value = System.currentTimeMillis() + resendAfterSeconds * 1000L
            // Setting the clock to now makes the countdown start at its full length.
            otpClockNowMillis.value = System.currentTimeMillis()
        } else {
            otpStatusMessage.value = resend.message.ifBlank { "Failed to resend code." }
        }
    }
