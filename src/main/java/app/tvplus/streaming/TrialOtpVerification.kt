/*
 * Verifies a trial email code with the trial service and pushes the outcome into the Compose state
 * holders passed in. On failure only the verifying flag and status message change, so the modal
 * stays open for another try. On success the modal closes, submission state is set to "Success"
 * with no error, and the activity restarts after a short pause.
 */
package app.tvplus.streaming

import android.app.Activity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun verifyTrialOtp(
    trialService: TrialRequestService,
    deviceId: String,
    code: String,
    context: Activity,
    pendingTrialEmail: MutableState<String>,
    pendingTrialWhatsapp: MutableState<String>,
    isVerifyingOtp: MutableState<Boolean>,
    otpStatusMessage: MutableState<String>,
    showOtpVerificationModal: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    submissionStatus: MutableState<String?>,
    submissionErrorMessage: MutableState<String?>,

    emailAlreadyGranted: MutableState<Boolean>
) {
    val response = trialService.verifyTrialEmailCode(
        deviceId,
        pendingTrialEmail.value,
        code,
        pendingTrialWhatsapp.value
    )
    if (!response.success) {
        isVerifyingOtp.value = false
        // A blank message from the service falls back to fixed text, so the user always sees a
        // reason.
        otpStatusMessage.value = response.message.ifBlank { "Invalid verification code." }
        return
    }
    otpStatusMessage.value = response.message.ifBlank { "Email verified. Trial activated." }
    showOtpVerificationModal.value = false
    isVerifyingOtp.value = false
    isSubmitting.value = false
    submissionStatus.value = "Success"
    submissionErrorMessage.value = null

    emailAlreadyGranted.value = false
    // Short pause before the activity is restarted.
    delay(800)
    restartActivity(context)
}
