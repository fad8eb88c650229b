/*
 * On each Unit emission, logs the current auth status and sets the shared state back to LOADING.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class AppEntryAuthRecheckCollector(
    private val authStatus: MutableState<AuthStatus>
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        Log.d("AppEntry", "Payment success notification received - re-running auth check (was " + authStatus.value + ")")
        authStatus.value = AuthStatus.LOADING
        // Suspends the emitter for 500 ms before it can emit again.
        delay(500L)
    }
}
