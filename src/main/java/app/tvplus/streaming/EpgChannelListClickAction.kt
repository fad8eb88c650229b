/*
 * Zero-argument callback that hands one fixed channel to a click handler.
 */
package app.tvplus.streaming

internal class EpgChannelListClickAction(private val onChannelClick: (IptvChannel) -> Unit, private val channel: IptvChannel) :
  Function0<Unit> {
  override fun invoke() {
    onChannelClick(channel)
  }
}
