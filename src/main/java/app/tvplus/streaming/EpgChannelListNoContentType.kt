package app.tvplus.streaming

// Default content type for every channel item: none.
object EpgChannelListNoContentType : Function1<Any, Nothing?> {
  /**
   * Ignores the item, so every channel gets the same null value.
   */
  override fun invoke(item: Any): Nothing? = null
}
