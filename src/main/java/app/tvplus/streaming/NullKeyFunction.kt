package app.tvplus.streaming

// Default per-item function: yields no value for any item.
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * Accepts null items too; the argument is never read.
     */
    override fun invoke(item: Any?): Nothing? = null
}
