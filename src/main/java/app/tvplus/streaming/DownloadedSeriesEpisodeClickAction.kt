/*
 * Binds one episode to the shared click callback so it can be passed on as a no-argument action.
 */
package app.tvplus.streaming

internal class DownloadedSeriesEpisodeClickAction(
    private val onEpisodeClick: (DownloadedSeriesEpisodeEntry) -> Unit,
    private val entry: DownloadedSeriesEpisodeEntry
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(entry)
    }
}
