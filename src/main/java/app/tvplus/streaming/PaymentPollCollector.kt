package app.tvplus.streaming

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Activates the payment once the poll reports it as confirmed, then closes the modal after a short pause
class PaymentPollCollector(
    private val onDismiss: () -> Unit,
    private val paymentActivatedState: MutableState<Boolean>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        Log.d("PayPalPoll", "Flow collected: confirmed=$value, paymentActivated=${paymentActivatedState.value}")
        // Only the first confirmed emission acts, because the flag is set before the delay. Later
        // true values and false values only log.
        if (value && !paymentActivatedState.value) {
            Log.d("PayPalPoll", "Setting paymentActivated=true and notifying AppEntry")
            paymentActivatedState.value = true
            // If collection is cancelled during this pause, the flag stays true but no
            // notification or dismissal happens.
            delay(4000)
            PaymentSuccessNotifier.notifySuccess() // Notify AppEntry
            onDismiss()
        }
    }
}
