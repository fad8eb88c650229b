/*
 * Turns a lazy list index into the key the key function gives its channel.
 */
package app.tvplus.streaming

internal class FullScreenChannelItemsKeyLookup(
    private val key: (IptvChannel) -> Any,
    private val items: List<IptvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
    val channel = items[index]
    return key(channel)
}
}
