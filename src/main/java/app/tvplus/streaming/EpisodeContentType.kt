/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package app.tvplus.streaming

class EpisodeContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
