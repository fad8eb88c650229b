/*
 * Returns contentType applied to items[index], turning a list index into a content type; an index
 * outside items throws.
 */
package app.tvplus.streaming

class MovieCategoryContentTypeLambda(
    private val contentType: (MovieCategory) -> Any?,
    private val items: List<MovieCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
