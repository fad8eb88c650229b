/*
 * Adapts a per-item key lambda to a lookup by index into items.
 */
package app.tvplus.streaming

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
