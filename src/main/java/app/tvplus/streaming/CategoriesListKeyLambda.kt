/*
 * Turns a per-category key function into an index-based key lookup.
 */
package app.tvplus.streaming

class CategoriesListKeyLambda(
    private val key: (IptvCategory) -> Any,
    private val items: List<IptvCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
