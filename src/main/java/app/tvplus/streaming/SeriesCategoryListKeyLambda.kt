package app.tvplus.streaming

/**
 * Maps an index in the category list to the key of the item at that index.
 */
class SeriesCategoryListKeyLambda(
    private val key: (SeriesCategory) -> Any,
    private val items: List<SeriesCategory>
) : Function1<Int, Any?> {
    /**
     * The key comes from the item, not the index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
