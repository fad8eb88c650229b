package app.tvplus.streaming

// Maps an item index to the content type of the item at that index.
class TvChannelListContentTypeSelector(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws; the type function sees the raw item.
        return contentType(items[index])
    }
}
