/*
 * Turns an index-and-category key function into an index-based key lookup.
 */
package app.tvplus.streaming

class CategorySettingsModalKeyLambda(
    private val key: (Int, IptvCategory) -> Any,
    private val items: List<IptvCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
