package app.tvplus.streaming

/**
 * Every index yields null, so all items count as one content type.
 */
class DownloadSeriesSectionContentItemType(
    private val items: List<List<DownloadedSeriesEpisodeEntry>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the item is still read so an invalid index fails
        return null.also { items[index] }
    }
}
