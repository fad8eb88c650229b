package app.tvplus.streaming

// Maps a lazy list index to the key of the item at that index.
class EpgCategoryListKey(private val key: (Any) -> Any, private val items: List<Any>) :
  Function1<Int, Any> {
  /**
   * An index outside 0 until items.size makes List.get throw.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
