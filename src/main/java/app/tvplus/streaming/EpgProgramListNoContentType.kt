package app.tvplus.streaming

// Default content type for every program item: none.
object EpgProgramListNoContentType : Function1<Any, Nothing?> {
  /**
   * Ignores the item, so every program gets the same null value.
   */
  override fun invoke(item: Any): Nothing? = null
}
