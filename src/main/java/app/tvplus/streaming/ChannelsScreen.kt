/*
 * Builds a full-screen replay player. A remembered ExoPlayer plays the given URL onto a
 * SurfaceView, and a translucent top bar over it shows the channel and programme names with a
 * close arrow. One player exists per URL, and it is released when the screen leaves composition or
 * the URL changes. The system Back and the on-screen arrow both call the same close callback.
 */
package app.tvplus.streaming

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem

/**
 * The channels screen in replay mode, the only mode its caller (CatchupActivity) uses: plays
 * [replayUrl] with ExoPlayerManager's player, shows the channel and programme names, and the back
 * control (or Back) calls [onCloseReplay]. Nothing is fetched; the lists come empty.
 */
@Composable
fun ChannelsScreen(
    replayUrl: String,
    onCloseReplay: () -> Unit,
    replayChannelName: String,
    replayStreamName: String,
    externalStreams: List<IptvChannel>,
    externalCatchupStreams: List<IptvChannel>,
    externalMoviesStreams: List<Movie>,
    externalSeriesStreams: List<Series>,
    categories: List<IptvCategory>,
    isContentLoaded: Boolean,
) {
    val context = LocalContext.current
    // Keyed on replayUrl, so a new URL builds and prepares a fresh player. The old player is
    // released by the effect below, because its key changes at the same time.
    val player = remember(replayUrl) {
        ExoPlayerManager.createPlayer(context).apply {
            setMediaItem(MediaItem.fromUri(replayUrl))
            prepare()
        }
    }
    // onDispose releases the player when the screen leaves composition or a new URL replaces it.
    // Without this, the player would keep its decoder and network resources.
    DisposableEffect(player) {
        onDispose { ExoPlayerManager.releasePlayer(player) }
    }
    // Back goes straight to the close callback, because the screen has no inner state to unwind
    // first.
    BackHandler(onBack = onCloseReplay)

    // The black backdrop shows wherever the video does not cover; the Box draws the top bar after
    // the surface, so the bar sits on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The video is drawn on a plain SurfaceView handed to the player.
        AndroidView(
            factory = { ctx -> SurfaceView(ctx).also { player.setVideoSurfaceView(it) } },
            modifier = Modifier.fillMaxSize()
        )
        // 50% black behind white text keeps the names readable over any video frame.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same action as Back, so closing behaves the same from the remote key and from the
            // on-screen arrow.
            IconButton(onClick = onCloseReplay) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.common_close),
                    tint = Color.White
                )
            }
            Spacer(Modifier.width(8.dp))
            Column {
                Text(replayChannelName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The programme name is shown in gold, smaller, under the bold channel name.
                Text(replayStreamName, color = Color(0xFFFFD700), fontSize = 14.sp)
            }
        }
    }
}
