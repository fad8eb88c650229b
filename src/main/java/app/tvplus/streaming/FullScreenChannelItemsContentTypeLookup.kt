/*
 * Maps a lazy list index to its channel, then to that channel's content type.
 */
package app.tvplus.streaming

internal class FullScreenChannelItemsContentTypeLookup(
    private val contentType: (IptvChannel) -> Any?,
    private val items: List<IptvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
    val channel = items[index]
    return contentType(channel)
}
}
