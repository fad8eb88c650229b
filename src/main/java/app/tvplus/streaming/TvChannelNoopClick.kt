/*
 * Shared click handler that does nothing when invoked.
 */
package app.tvplus.streaming

internal object TvChannelNoopClick : () -> Unit {
    override fun invoke() {}
}
