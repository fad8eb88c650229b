package app.tvplus.streaming

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

/**
 * Number, title and duration of an episode, with its save button. The button shows the download
 * state: Save asks to confirm a download; queued, running or failed downloads open the progress.
 */
@Composable
fun EpisodeCardContent(
    episode: Episode,
    series: Series,
    getEpisodeUrl: (Episode) -> String,
    context: Context,
    episodeDownloadStates: Map<String, EpisodeDownloadUiState>,
    episodeId: String,
    onRestoreEpisodeDownloadState: (Context, Episode) -> Unit,
    onRequestDownloadConfirm: (Episode) -> Unit,
    onRequestDownloadProgress: (Episode) -> Unit,
    saveButtonFocusRequester: FocusRequester,
    episodeFocusRequester: FocusRequester
) {
    // A download saved or still running from an earlier visit shows again on first composition.
    LaunchedEffect(episodeId) { onRestoreEpisodeDownloadState(context, episode) }
    val state = episodeDownloadStates[episodeId]
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${episode.episodeNumber ?: "?"}. ${episode.title.orEmpty()}",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            episode.info?.duration?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = Color.LightGray, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        val (label, color) = when {
            state?.isComplete == true -> stringResource(R.string.series_download_saved) to Color(0xFF2E7D32)
            state?.isFailed == true -> stringResource(R.string.series_download_failed) to Color(0xFFC62828)
            state?.isInProgress == true -> "${state.progress}%" to Color(0xFF8D6E00)
            state?.isQueued == true -> stringResource(R.string.series_download_queued) to Color(0xFF8D6E00)
            else -> stringResource(R.string.series_download_save) to Color(0xFF1565C0)
        }
        Surface(
            onClick = {
                when {
                    state?.isComplete == true -> Unit
                    state?.isInProgress == true || state?.isQueued == true || state?.isFailed == true ->
                        onRequestDownloadProgress(episode)
                    else -> onRequestDownloadConfirm(episode)
                }
            },
            modifier = Modifier
                .focusRequester(saveButtonFocusRequester)
                .focusProperties { left = episodeFocusRequester },
            colors = ClickableSurfaceDefaults.colors(
                containerColor = color,
                focusedContainerColor = Color(0xFF64B5F6),
                pressedContainerColor = color
            )
        ) {
            Text(text = label, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
        }
    }
}
