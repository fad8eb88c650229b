package app.tvplus.streaming

/**
 * Pause action that does nothing
 */
internal object NoOpPauseAction : () -> Unit {
    /**
     * Installed on dispose, so pause calls after release do nothing.
     */
    override fun invoke() {
    }
}
