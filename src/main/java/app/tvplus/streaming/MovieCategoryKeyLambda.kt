/*
 * Returns key applied to items[index]; an index outside items throws.
 */
package app.tvplus.streaming

class MovieCategoryKeyLambda(
    private val key: (MovieCategory) -> Any,
    private val items: List<MovieCategory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
