/*
 * Adapts a per-channel content-type function to index-based lookup through items[index].
 */
package app.tvplus.streaming

class ChannelsListContentTypeLambda(
    private val contentType: (IptvChannel) -> Any?,
    private val items: List<IptvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
