package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal class DownloadedSeasonSelectAction(
    private val seasonId: Int,
    private val selectedSeasonIdDelegate: MutableState<Int?>,
    private val showEpisodesDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Selecting a season also switches the view to its episodes.
     */
    override fun invoke() {
        selectedSeasonIdDelegate.value = seasonId
        showEpisodesDelegate.value = true
    }
}
