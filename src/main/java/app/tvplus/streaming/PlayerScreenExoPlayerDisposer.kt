/*
 * Tears down the player screen's ExoPlayer when the Compose effect is disposed: it detaches the
 * listener, clears the holder and the activity's reference, then hands the player to
 * ExoPlayerManager for release.
 */
package app.tvplus.streaming

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerScreenExoPlayerDisposer(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerScreenPlayerListener,
    private val exoPlayerHolder: MutableState<ExoPlayer?>,
    private val activity: PlayerActivity?
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayerHolder.value = null
        activity?.setActiveExoPlayer(null)
        // The player is released last, so no listener callback or other reference to it is left in
        // place when it is released.
        ExoPlayerManager.releasePlayer(exoPlayer)
    }
}
