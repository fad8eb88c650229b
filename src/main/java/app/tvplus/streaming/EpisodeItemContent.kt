/*
 * Draws one downloaded episode by its list index. It takes the entry from items, builds a click
 * handler and a delete handler bound to that entry, and passes both to DownloadedEpisodeRow. The
 * delete handler also receives the shared pending-delete state.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Row of a downloaded episode followed by a spacer, one per list item.
class EpisodeItemContent(
    private val items: List<DownloadedSeriesEpisodeEntry>,
    private val onEpisodeClick: (DownloadedSeriesEpisodeEntry) -> Unit,
    private val pendingDeleteEpisode: MutableState<DownloadedSeriesEpisodeEntry?>
) {
    @Composable
    operator fun invoke(index: Int) {
        // An index outside items throws, so the caller must keep index below items.size.
        val entry = items[index]
        // remember builds a new handler only when the callback or the entry changes, so a
        // recomposition with the same entry reuses the old one.
        val onClick = remember(onEpisodeClick, entry) {
            DownloadedSeriesEpisodeClickAction(onEpisodeClick, entry)
        }
        val onDelete = remember(pendingDeleteEpisode, entry) {
            DownloadedSeriesEpisodeDeleteAction(entry, pendingDeleteEpisode)
        }
        DownloadedEpisodeRow(entry, onClick, onDelete)
        Spacer(Modifier.height(8.dp))
    }
}
