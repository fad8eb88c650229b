package app.tvplus.streaming

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun prepareAndPlay(player: ExoPlayer, streamUrl: String, viewModel: IptvViewModel) {
    try {
        // Ensure complete cleanup
        runCatching { player.stop() }
        delay(100) // Delay for complete release

        val mediaItem = MediaItem.fromUri(streamUrl)
        player.setMediaItem(mediaItem)
        player.prepare()
        player.playWhenReady = true
    } catch (e: CancellationException) {
        // A cancelled start (another channel chosen) is no playback error.
        throw e
    } catch (e: Exception) {
        // Any other setup failure is reported as -1 instead of being rethrown.
        viewModel.handlePlaybackError(-1)
    }
}
