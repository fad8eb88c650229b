/*
 * Turns a key function over index and movie entry into an index-only key lookup for lazy grids.
 */
package app.tvplus.streaming

class DownloadSectionContentItemKey(
    private val key: (Int, DownloadedMovieEntry) -> Any,
    private val items: List<DownloadedMovieEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
