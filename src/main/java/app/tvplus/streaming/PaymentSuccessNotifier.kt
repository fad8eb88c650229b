/*
 * Broadcasts payment-success events to the collectors subscribed at that moment; with replay set
 * to zero, later subscribers never see past events.
 */
package app.tvplus.streaming

import kotlinx.coroutines.flow.MutableSharedFlow

object PaymentSuccessNotifier {
    private val _successFlow = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val successFlow = _successFlow

    fun notifySuccess() {
        // The call never suspends: with no collectors the event is dropped, and when the single
        // buffer slot is still full it returns false without emitting.
        _successFlow.tryEmit(Unit)
    }
}
