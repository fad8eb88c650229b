/*
 * When the effect that returns it is disposed, it detaches the series screen lifecycle observer
 * from the owner's lifecycle.
 */
package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner

class SeriesObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: SeriesScreenLifecycleObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
