package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that does nothing on dispose
 */
class NoOpDisposableEffect : DisposableEffectResult {
    /**
     * Disposing does nothing. It suits an effect that registers nothing to undo.
     */
    override fun dispose() {
    }
}
