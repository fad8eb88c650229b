/*
 * Builds the screen of an unauthorised device: its id, the free-trial form and a button that opens
 * plan purchase. TrialRequestForm keeps all form and code-dialog state in remembered values and
 * passes them to sendTrialEmail, verifyTrialOtp and resendTrialEmail, which run in the
 * composition's coroutine scope and write their results into that state. The code dialog is shown
 * while showOtpVerificationModal is true, and resend unlocks once the countdown reaches zero.
 * BuyPlanDialog creates a PayPal order through PayPalOrderCreator, shows its QR image and polls
 * the payment status.
 */
package app.tvplus.streaming

import android.app.Activity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.ktor.client.HttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Shown while the device is UNAUTHORIZED: the free trial by email code and buying a plan. */
@Composable
internal fun UnauthorizedScreen(client: HttpClient, service: TrialRequestService, deviceId: String) {
    val showBuyPlan = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EntryText(stringResource(R.string.entry_unauthorized_title), 24)
        EntryText(stringResource(R.string.entry_device_id, deviceId))
        TrialRequestForm(service, deviceId)
        Button(onClick = { showBuyPlan.value = true }) { Text(stringResource(R.string.buy_plan_title)) }
    }
    // The dialog is composed outside the Column and only while the flag is set, so closing it
    // removes it from composition along with its effects.
    if (showBuyPlan.value) BuyPlanDialog(client, deviceId) { showBuyPlan.value = false }
}

@Composable
internal fun TrialRequestForm(service: TrialRequestService, deviceId: String) {
    // Falls back to findHostActivity when no activity is provided; the result must be an Activity
    // or the cast throws. verifyTrialOtp receives it.
    val activity = (LocalActivity.current ?: LocalContext.current.findHostActivity()) as Activity
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val whatsapp = remember { mutableStateOf("") }
    // The dial-code picker starts at the country given for the current locale.
    val country = remember { mutableStateOf(CountryCallingCodes.defaultForLocale()) }
    val showCountries = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val isVerifyingOtp = remember { mutableStateOf(false) }
    val pendingTrialEmail = remember { mutableStateOf("") }
    val pendingTrialWhatsapp = remember { mutableStateOf("") }
    val otpStatusMessage = remember { mutableStateOf("") }
    // The epoch time in milliseconds at which resend becomes allowed; the starting value 0 means
    // there is no wait.
    val otpResendAvailableAtMillis = remember { mutableStateOf(0L) }
    // Written once a second by the effect below while the dialog is open, and compared with the
    // resend time to get the countdown.
    val otpClockNowMillis = remember { mutableStateOf(0L) }
    val showOtpVerificationModal = remember { mutableStateOf(false) }
    val submissionStatus = remember { mutableStateOf<String?>(null) }
    val emailAlreadyGranted = remember { mutableStateOf(false) }
    val submissionErrorMessage = remember { mutableStateOf<String?>(null) }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        EntryText(stringResource(R.string.trial_title), 20)
        OutlinedTextField(email.value, { email.value = it }, label = { Text(stringResource(R.string.trial_email)) }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { showCountries.value = true }) { Text(country.value.dialCode) }
            DropdownMenu(showCountries.value, onDismissRequest = { showCountries.value = false }) {
                CountryCallingCodes.all.forEach { option ->
                    DropdownMenuItem(text = { Text(option.displayLabel) }, onClick = { country.value = option; showCountries.value = false })
                }
            }
            OutlinedTextField(whatsapp.value, { whatsapp.value = it }, label = { Text(stringResource(R.string.trial_whatsapp)) }, singleLine = true)
        }
        Button(
            enabled = !isSubmitting.value && email.value.isNotBlank(),
            onClick = {
                isSubmitting.value = true
                val number = whatsapp.value.trim().let { if (it.isEmpty()) it else country.value.dialCode + it }
                scope.launch {
                    sendTrialEmail(
                        service, deviceId, email.value, number, isSubmitting, pendingTrialEmail, pendingTrialWhatsapp,
                        otpStatusMessage, otpResendAvailableAtMillis, otpClockNowMillis, showOtpVerificationModal,
                        submissionStatus, emailAlreadyGranted, submissionErrorMessage,
                    )
                }
            },
        ) { Text(stringResource(R.string.trial_send_code)) }
        // The helpers set a plain string; only these two values show text, and null or any other
        // value shows nothing.
        when (submissionStatus.value) {
            "EmailAlreadyGranted" -> EntryText(stringResource(R.string.trial_email_already_granted))
            "Failure" -> EntryText(submissionErrorMessage.value.orEmpty())
        }
    }

    // This early return from a composable leaves the clock effect and the dialog out of
    // composition while the flag is false, so closing the dialog cancels the ticking loop.
    if (!showOtpVerificationModal.value) return
    // The countdown clock ticks while the code dialog is open.
    LaunchedEffect(Unit) {
        while (true) {
            otpClockNowMillis.value = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives 1, and a
    // deadline already passed is clamped to 0.
    val secondsLeft = ((otpResendAvailableAtMillis.value - otpClockNowMillis.value + 999) / 1000).coerceAtLeast(0)
    AlertDialog(
        onDismissRequest = { showOtpVerificationModal.value = false },
        title = { Text(stringResource(R.string.trial_code_title, pendingTrialEmail.value)) },
        text = {
            Column {
                OutlinedTextField(code.value, { code.value = it }, label = { Text(stringResource(R.string.trial_code)) }, singleLine = true)
                Text(otpStatusMessage.value)
                if (secondsLeft > 0) Text(stringResource(R.string.trial_resend_in, secondsLeft))
            }
        },
        confirmButton = {
            Button(
                enabled = !isVerifyingOtp.value && code.value.isNotBlank(),
                onClick = {
                    isVerifyingOtp.value = true
                    scope.launch {
                        verifyTrialOtp(
                            service, deviceId, code.value, activity, pendingTrialEmail, pendingTrialWhatsapp, isVerifyingOtp,
                            otpStatusMessage, showOtpVerificationModal, isSubmitting, submissionStatus, submissionErrorMessage,
                            emailAlreadyGranted,
                        )
                    }
                },
            ) { Text(stringResource(R.string.trial_verify)) }
        },
        dismissButton = {
            TextButton(
                enabled = !isVerifyingOtp.value && secondsLeft == 0L,
                onClick = {
                    isVerifyingOtp.value = true
                    scope.launch {
                        resendTrialEmail(service, deviceId, pendingTrialEmail, isVerifyingOtp, otpStatusMessage, otpResendAvailableAtMillis, otpClockNowMillis)
                    }
                },
            ) { Text(stringResource(R.string.trial_resend)) }
        },
    )
}

@Composable
internal fun BuyPlanDialog(client: HttpClient, deviceId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Maps each localised label to a number of months, and linkedMapOf keeps the buttons in 1, 3,
    // 6, 12 order. PayPalOrderCreator receives this map together with selectedDuration.
    val durationMonths = linkedMapOf(
        stringResource(R.string.buy_plan_1_month) to 1,
        stringResource(R.string.buy_plan_3_months) to 3,
        stringResource(R.string.buy_plan_6_months) to 6,
        stringResource(R.string.buy_plan_12_months) to 12,
    )
    val selectedDuration = remember { mutableStateOf("") }
    val approvalUrl = remember { mutableStateOf("") }
    // A 1×1 bitmap until an order supplies the QR image; it is drawn only once approvalUrl is not
    // empty.
    val qrBitmap = remember { mutableStateOf(ImageBitmap(1, 1)) }
    val orderError = remember { mutableStateOf("") }
    val isCreatingOrder = remember { mutableStateOf(false) }
    val paymentActivated = remember { mutableStateOf(false) }
    // A MutableStateFlow rather than Compose state, since the poller writes into it from a
    // coroutine and the LaunchedEffect collects it.
    val paymentConfirmed = remember { MutableStateFlow(false) }

    // The payment status is polled while the dialog is open; closing it cancels the poll.
    DisposableEffect(Unit) {
        // Polling starts when the dialog opens, before any order exists, and PollingJobDisposable
        // receives the job.
        PollingJobDisposable(scope.launch { PaymentStatusPoller.pollPaymentStatus(client, deviceId, paymentConfirmed) })
    }
    // Every value of paymentConfirmed goes to PaymentPollCollector, which holds onDismiss and
    // paymentActivated.
    LaunchedEffect(Unit) { paymentConfirmed.collect(PaymentPollCollector(onDismiss, paymentActivated)) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.buy_plan_title)) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A confirmed payment replaces everything, an approval URL brings up the QR view,
                // and otherwise the duration buttons are listed.
                when {
                    paymentActivated.value -> Text(stringResource(R.string.buy_plan_success))
                    approvalUrl.value.isNotEmpty() -> {
                        Image(qrBitmap.value, stringResource(R.string.buy_plan_scan), Modifier.size(220.dp))
                        Text(stringResource(R.string.buy_plan_scan))
                        Text(stringResource(R.string.buy_plan_waiting))
                    }
                    else -> durationMonths.keys.forEach { duration ->
                        Button(
                            enabled = !isCreatingOrder.value,
                            onClick = {
                                selectedDuration.value = duration
                                orderError.value = ""
                                isCreatingOrder.value = true
                                val creator = PayPalOrderCreator(
                                    durationMonths, client, context, selectedDuration, deviceId,
                                    approvalUrl, qrBitmap, orderError, isCreatingOrder,
                                )
                                scope.launch { creator.createOrder() }
                            },
                        ) { Text(duration) }
                    }
                }
                // The error shows under whichever branch is active, and it is cleared each time a
                // duration is picked.
                if (orderError.value.isNotEmpty()) Text(orderError.value)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
    )
}

