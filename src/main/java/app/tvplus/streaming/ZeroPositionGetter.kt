package app.tvplus.streaming

/**
 * Position getter that always returns zero
 */
internal object ZeroPositionGetter : () -> Long {
    /**
     * Installed on dispose, so position reads after release return 0.
     */
    override fun invoke(): Long = 0L
}
