package app.tvplus.streaming

/**
 * A key function that returns null for every item.
 */
internal object ProgramItemNoKey: (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
