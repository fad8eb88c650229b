package app.tvplus.streaming

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

// Cancels the polling job when the effect is disposed
class PollingJobDisposable(
    private val job: Job
) : DisposableEffectResult {
    /**
     * Stops the polling coroutine when the effect leaves composition.
     */
    override fun dispose() {
        Log.d("PayPalPoll", "Polling disposed")
        job.cancel()
    }
}
