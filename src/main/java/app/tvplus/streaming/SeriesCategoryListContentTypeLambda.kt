package app.tvplus.streaming

/**
 * Maps an index in the category list to the content type of the item at that index.
 */
class SeriesCategoryListContentTypeLambda(
    private val contentType: (SeriesCategory) -> Any?,
    private val items: List<SeriesCategory>
) : Function1<Int, Any?> {
    /**
     * Reads the items at call time; an index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
