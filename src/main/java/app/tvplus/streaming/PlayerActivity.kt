package app.tvplus.streaming

import androidx.activity.ComponentActivity
import androidx.media3.exoplayer.ExoPlayer

/** Full-screen player of movies, series episodes and catch-up programmes. */
class PlayerActivity : ComponentActivity() {
    companion object {
        private var activeExoPlayer: ExoPlayer? = null

        fun setActiveExoPlayer(player: ExoPlayer?) {
            activeExoPlayer = player
        }
    }
}
