package app.tvplus.streaming

/**
 * Maps an index in the series grid to the key of the item at that index.
 */
class SeriesMainContentKeyLambda(
    private val key: (Series) -> Any,
    private val items: List<Series>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The key comes from the item, not the index; an out-of-range index throws.
        return key(items[index])
    }
}
