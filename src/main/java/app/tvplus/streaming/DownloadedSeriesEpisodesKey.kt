/*
 * Maps a grid index to the key of the episode at that index; the index itself never reaches the
 * key function.
 */
package app.tvplus.streaming

class DownloadedSeriesEpisodesKey(
    private val key: (DownloadedSeriesEpisodeEntry) -> Any,
    private val items: List<DownloadedSeriesEpisodeEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
