/*
 * Makes one season the selected season and switches the view to show its episodes.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal class DownloadedSeasonSelectAction(
    private val seasonId: Int,
    private val selectedSeasonId: MutableState<Int?>,
    private val showEpisodes: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedSeasonId.value = seasonId
        showEpisodes.value = true
    }
}
