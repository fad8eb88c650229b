/*
 * Adapts a per-item content-type function to take a list index; out-of-range indices throw.
 */
package app.tvplus.streaming

internal class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
