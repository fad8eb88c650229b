/*
 * Renders one row of an episode list as a clickable TV Surface for the episode at the given index,
 * and renders nothing when that episode has no id. The click handler, tap gestures, focus
 * properties and both focus requesters are remembered, so recomposition reuses them until their
 * keys change. The card body is delegated to EpisodeCardContent, which receives both focus
 * requesters together with the download states and download callbacks. Each rendered row is
 * followed by a 4 dp spacer.
 */
package app.tvplus.streaming

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface

@Composable
fun EpisodeListItem(
    index: Int,
    items: List<Episode>,
    selectedEpisode: Episode?,
    onLaunchFullscreen: (Episode) -> Unit,
    onEpisodeSelected: (Episode) -> Unit,
    isMobileOrTablet: Boolean,
    series: Series,
    getEpisodeUrl: (Episode) -> String,
    context: Context,
    episodeDownloadStates: Map<String, EpisodeDownloadUiState>,
    onRestoreEpisodeDownloadState: (Context, Episode) -> Unit,
    onRequestDownloadConfirm: (Episode) -> Unit,
    onRequestDownloadProgress: (Episode) -> Unit
) {
    // The index must lie within items; an out-of-range index throws rather than rendering an empty
    // row.
    val episode = items[index]
    // An episode without an id produces neither a card nor a spacer, because the id keys the
    // remembered requesters and the pointer input.
    episode.id?.let { episodeId ->
        val isSelected = episodeId == selectedEpisode?.id
        // Keyed on the id, so a row that shows a different episode gets fresh requesters.
        val episodeCardFocusRequester = remember(episodeId) { FocusRequester() }
        val saveButtonFocusRequester = remember(episodeId) { FocusRequester() }
        // The handler captures isSelected, so it is rebuilt whenever selection changes; the same
        // instance goes to onClick and to the tap gestures.
        val tapHandler = remember(isSelected, onLaunchFullscreen, episode, onEpisodeSelected) {
            EpisodeTapHandler(isSelected, onLaunchFullscreen, episode, onEpisodeSelected)
        }
        val focusPropertiesHandler = remember(saveButtonFocusRequester) {
            FocusPropertiesHandler(saveButtonFocusRequester)
        }
        val tapGestures = remember(isMobileOrTablet, tapHandler) {
            EpisodeTapGestures(isMobileOrTablet, tapHandler)
        }
        Surface(
            onClick = tapHandler,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(episodeCardFocusRequester)
                .focusProperties(focusPropertiesHandler)
                .pointerInput(episodeId, isSelected, isMobileOrTablet, block = tapGestures),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = if (isSelected) Color.Gray else Color.DarkGray,
                focusedContainerColor = Color.LightGray,
                pressedContainerColor = Color.DarkGray
            ),
            content = {
                EpisodeCardContent(
                    episode = episode,
                    series = series,
                    getEpisodeUrl = getEpisodeUrl,
                    context = context,
                    episodeDownloadStates = episodeDownloadStates,
                    episodeId = episodeId,
                    onRestoreEpisodeDownloadState = onRestoreEpisodeDownloadState,
                    onRequestDownloadConfirm = onRequestDownloadConfirm,
                    onRequestDownloadProgress = onRequestDownloadProgress,
                    saveButtonFocusRequester = saveButtonFocusRequester,
                    episodeFocusRequester = episodeCardFocusRequester
                )
            }
        )
        Spacer(modifier = Modifier.height(4.dp))
    }
}
