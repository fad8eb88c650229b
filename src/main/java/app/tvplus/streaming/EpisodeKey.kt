/*
 * Maps a list index to the key of the item at that index.
 */
package app.tvplus.streaming

class EpisodeKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
