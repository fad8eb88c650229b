/*
 * Turns a key function over index and a series' episode list into an index-only key lookup for
 * lazy grids.
 */
package app.tvplus.streaming

class DownloadSeriesSectionContentItemKey(
    private val key: (Int, List<DownloadedSeriesEpisodeEntry>) -> Any,
    private val items: List<List<DownloadedSeriesEpisodeEntry>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
