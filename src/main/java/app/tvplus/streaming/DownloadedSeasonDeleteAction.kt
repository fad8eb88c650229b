/*
 * Marks every downloaded episode of one season as pending deletion by writing them into shared
 * state.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState
import java.util.SortedMap

internal class DownloadedSeasonDeleteAction(
    private val seasons: SortedMap<Int, List<DownloadedSeriesEpisodeEntry>>,
    private val seasonId: Int,
    private val pendingDeleteSeasonEntries: MutableState<List<DownloadedSeriesEpisodeEntry>?>
) : () -> Unit {
    override fun invoke() {
        // A season id missing from the map gives an empty list, not null.
        pendingDeleteSeasonEntries.value = seasons[seasonId].orEmpty()
    }
}
