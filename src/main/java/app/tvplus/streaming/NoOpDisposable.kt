package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult

// Disposable effect result with nothing to clean up
class NoOpDisposable : DisposableEffectResult {
    /**
     * Nothing is registered by the effect, so there is nothing to release.
     */
    override fun dispose() {}
}
