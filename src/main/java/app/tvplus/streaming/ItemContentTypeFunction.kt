/*
 * Adapts a per-item content-type lambda to a lookup by index into items.
 */
package app.tvplus.streaming

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
