package app.tvplus.streaming

/**
 * Maps an index in the series grid to the content type of the item at that index.
 */
class SeriesMainContentContentTypeLambda(
    private val contentType: (Series) -> Any?,
    private val items: List<Series>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Reads the items at call time; an index outside the list throws.
        return contentType(items[index])
    }
}
