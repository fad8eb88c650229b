/*
 * Starts trial email verification by asking the trial service to send a code, then writes the
 * outcome into Compose state for the submit form and the OTP modal. On success it stores the
 * pending email and WhatsApp values that resendTrialEmail reads, arms the resend countdown and
 * opens the modal. On failure, or on an exception, it sets submissionStatus to
 * "EmailAlreadyGranted" or "Failure". isSubmitting is cleared on every path.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal suspend fun sendTrialEmail(
        trialRequestService: TrialRequestService,
        deviceId: String,
        email: String,
        whatsapp: String,
        isSubmitting: MutableState<Boolean>,
        pendingTrialEmail: MutableState<String>,
        pendingTrialWhatsapp: MutableState<String>,
        otpStatusMessage: MutableState<String>,
        otpResendAvailableAtMillis: MutableState<Long>,
        otpClockNowMillis: MutableState<Long>,
        showOtpVerificationModal: MutableState<Boolean>,
        submissionStatus: MutableState<String?>,
        emailAlreadyGranted: MutableState<Boolean>,
        submissionErrorMessage: MutableState<String?>,
    ) {
        try {
            val result = trialRequestService.sendTrialEmailCode(deviceId, email)
            isSubmitting.value = false
            if (result.success) {
                // The stored email is trimmed, so later resends use the trimmed form even though
                // the call above got the raw input.
                pendingTrialEmail.value = email.trim()
                pendingTrialWhatsapp.value = whatsapp
                otpStatusMessage.value =
                    result.message.ifBlank { "Verification code sent to your email." }
                // The wait hint is clamped to 10–180 s and defaults to 30 s; for example, a hint
                // of 5 gives a resend time 10,000 ms from now.
                val resendAfterSeconds = (result.resendAfterSeconds ?: 30).coerceIn(10, 180)
                otpResendAvailableAtMillis.value =
                    System.currentTimeMillis() + resendAfterSeconds * 1000L
                // Resetting the clock makes the countdown start at its full length.
                otpClockNowMillis.value = System.currentTimeMillis()
                showOtpVerificationModal.value = true
                submissionStatus.value = null
                emailAlreadyGranted.value = false
            } else {
                val normalizedMessage = result.message.lowercase()
                // This is a case-insensitive text match: any failure message containing "already"
                // or "granted", such as "Trial already granted", is treated as already granted.
                val alreadyGranted =
                    normalizedMessage.contains("already") || normalizedMessage.contains("granted")
                if (alreadyGranted) {
                    submissionStatus.value = "EmailAlreadyGranted"
                    emailAlreadyGranted.value = true
                } else {
                    submissionStatus.value = "Failure"
                    submissionErrorMessage.value = result.message.ifBlank { "Could not send verification code." }
                    emailAlreadyGranted.value = false
                }
            }
        } catch (e: Exception) {
            // Any exception from the service call ends up here, and this fixed message replaces
            // the exception's own text.
            isSubmitting.value = false
            submissionStatus.value = "Failure"
            submissionErrorMessage.value = "Could not start email verification. Please try again."
            emailAlreadyGranted.value = false
        }
    }
