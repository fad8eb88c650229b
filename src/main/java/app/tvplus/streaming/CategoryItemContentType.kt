package app.tvplus.streaming

/**
 * Maps a list index to the content type that the given function computes for the item at that
 * index.
 */
internal class CategoryItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
            contentType(
                    items[i],
            )
}
