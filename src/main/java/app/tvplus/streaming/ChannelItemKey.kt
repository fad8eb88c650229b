package app.tvplus.streaming

/**
 * Maps a list index to the key that the given function computes for the item there.
 */
internal class ChannelItemKey(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
            key(
                    items[i],
            )
}
