/*
 * Records one episode as pending deletion in shared state, replacing any episode recorded there
 * before.
 */
package app.tvplus.streaming

import androidx.compose.runtime.MutableState

internal class DownloadedSeriesEpisodeDeleteAction(
    private val entry: DownloadedSeriesEpisodeEntry,
    private val pendingDeleteEpisode: MutableState<DownloadedSeriesEpisodeEntry?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteEpisode.value = entry
    }
}
