/*
 * Copies player events into three shared Compose states: an error flag, a loading flag and a flag
 * that is set once playback first reaches READY. Loading is shown only before the first READY and
 * while no error is set. Every state change and error is logged with the URL.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Player listener for inline episode player
 * Handles player state changes and error events
 */
class InlineEpisodePlayerListener internal constructor(
    private val url: String,
    private val hasPlayerError: androidx.compose.runtime.MutableState<Boolean>,
    private val isPlayerLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val hasReachedReadyOnce: androidx.compose.runtime.MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // An error ends loading; only a later READY clears the error flag.
        hasPlayerError.value = true
        isPlayerLoading.value = false
        Log.e("InlineEpisodePlayer", "Playback error for URL: $url", error)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateString = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($playbackState)"
        }
        Log.d("InlineEpisodePlayer", "Playback state changed to $stateString for URL: $url")
        when (playbackState) {
            Player.STATE_BUFFERING, Player.STATE_IDLE -> {
                // For example, buffering after playback has started leaves hasReachedReadyOnce
                // true, so loading is set to false.
                isPlayerLoading.value = !hasReachedReadyOnce.value && !hasPlayerError.value
            }
            Player.STATE_READY -> {
                hasReachedReadyOnce.value = true
                hasPlayerError.value = false
                isPlayerLoading.value = false
            }
            Player.STATE_ENDED -> {
                isPlayerLoading.value = false
            }
        }
    }
    override fun onIsLoadingChanged(isLoading: Boolean) {
        // The same guard applies here, so the player's loading signal is ignored after an error or
        // after the first READY.
        if (hasPlayerError.value || hasReachedReadyOnce.value) return
        isPlayerLoading.value = isLoading
    }
}
