package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal class DownloadedSeriesEpisodeDeleteAction(
    private val entry: DownloadedSeriesEpisodeEntry,
    private val pendingDeleteEpisodeDelegate: MutableState<DownloadedSeriesEpisodeEntry?>
) : () -> Unit {
    override fun invoke() {
        // Only marks the episode as pending; nothing is deleted here.
        pendingDeleteEpisodeDelegate.value = entry
    }
}
