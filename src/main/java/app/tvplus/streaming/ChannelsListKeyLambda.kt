/*
 * Turns a per-channel key function into an index-based key lookup.
 */
package app.tvplus.streaming

class ChannelsListKeyLambda(
    private val key: (IptvChannel) -> Any,
    private val items: List<IptvChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
