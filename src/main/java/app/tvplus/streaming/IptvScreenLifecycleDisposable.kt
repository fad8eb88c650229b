/*
 * DisposableEffect result that removes the lifecycle observer from the owner's lifecycle when the
 * effect is disposed, so it stops receiving lifecycle events.
 */
package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class IptvScreenLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}
