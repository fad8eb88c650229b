/*
 * Tears down an inline player when its effect leaves composition. It detaches the lifecycle
 * observer, then hands callers a position getter that returns zero and a pause action that does
 * nothing, so later calls no longer reach the player. Only then is the player released through
 * ExoPlayerManager.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Disposable for player lifecycle cleanup
 */
class PlayerLifecycleDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
    private val url: String,
    private val onPositionGetterReady: (() -> Long) -> Unit,
    private val onPauseActionReady: (() -> Unit) -> Unit,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        Log.d("InlineEpisodePlayer", "Disposing ExoPlayer for URL: $url")
        onPositionGetterReady(ZeroPositionGetter)
        onPauseActionReady(NoOpPauseAction)
        ExoPlayerManager.releasePlayer(exoPlayer)
    }
}
