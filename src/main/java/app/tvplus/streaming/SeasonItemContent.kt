/*
 * Draws one downloaded season by its list index. It reads the season id from items and compares it
 * with the selected-season state. It then builds delete and select handlers and passes them to
 * DownloadedSeasonRow. The delete handler receives the seasons map and the pending-delete state.
 * The select handler receives the selected-id and showEpisodes states.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import java.util.SortedMap

// Row of a downloaded season followed by a spacer; the first season receives the focus requester.
class SeasonItemContent(
    private val items: List<Int>,
    private val seasons: SortedMap<Int, List<DownloadedSeriesEpisodeEntry>>,
    private val firstSeasonFocusRequester: FocusRequester,
    private val pendingDeleteSeasonEntries: MutableState<List<DownloadedSeriesEpisodeEntry>?>,
    private val selectedSeasonId: MutableState<Int?>,
    private val showEpisodes: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(index: Int) {
        val seasonId = items[index]
        // While nothing is selected the state is null, so no row is shown as selected.
        val isSelected = seasonId == selectedSeasonId.value
        // SortedMap keys come in ascending order, so only the lowest season id gets the requester:
        // with keys 2 and 5, season 2 gets it. An empty map gives null for every row.
        val focusRequester: FocusRequester? =
            if (seasonId == seasons.keys.firstOrNull()) firstSeasonFocusRequester else null
        // Keyed on the map as well as the id, so a new seasons map rebuilds the delete action.
        val onDelete = remember(pendingDeleteSeasonEntries, seasons, seasonId) {
            DownloadedSeasonDeleteAction(seasons, seasonId, pendingDeleteSeasonEntries)
        }
        val onSelect = remember(selectedSeasonId, seasonId, showEpisodes) {
            DownloadedSeasonSelectAction(seasonId, selectedSeasonId, showEpisodes)
        }
        DownloadedSeasonRow(
            seasonId,
            isSelected,
            focusRequester,
            onDelete,
            onSelect
        )
        Spacer(Modifier.height(8.dp))
    }
}
