package app.tvplus.streaming

// Maps an item index to the key of the item at that index.
class TvChannelListKeySelector(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // An index outside items throws; the key function sees the raw item.
        return key(items[index])
    }
}
