package app.tvplus.streaming

// Maps a lazy list index to the content type of the item at that index.
class EpgProgramListContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  /**
   * Index must lie in 0 until items.size, or List.get throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
