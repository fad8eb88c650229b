package app.tvplus.streaming

// Default content type for every category item: none.
object EpgCategoryListNoContentType : Function1<Any, Nothing?> {
  /**
   * Ignores the item, so every category gets the same null value.
   */
  override fun invoke(item: Any): Nothing? = null
}
