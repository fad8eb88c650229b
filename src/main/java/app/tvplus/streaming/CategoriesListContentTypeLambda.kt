/*
 * Adapts a per-category content-type function to index-based lookup through items[index].
 */
package app.tvplus.streaming

class CategoriesListContentTypeLambda(
    private val contentType: (IptvCategory) -> Any?,
    private val items: List<IptvCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
