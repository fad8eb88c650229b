/*
 * Binds one channel to its selection callback as a no-argument click handler.
 */
package app.tvplus.streaming

internal class ChannelClick(
    private val onChannelSelected: (IptvChannel) -> Unit,
    private val channel: IptvChannel,
) : () -> Unit {
    override fun invoke() {
        onChannelSelected(channel)
    }
}
