/*
 * Adapts a per-item key function so it takes a list index.
 */
package app.tvplus.streaming

internal class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
