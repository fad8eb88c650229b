package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Disposable effect result that removes the player listener
 */
class RemoveListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: InlineEpisodePlayerListener
) : DisposableEffectResult {
    /**
     * Detaches the listener, so the player's later events stop updating this composable's state.
     */
    override fun dispose() {
        exoPlayer.removeListener(listener)
    }
}
