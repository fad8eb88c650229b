package app.tvplus.streaming

/**
 * This takes no arguments. The receiver must be a SeriesDetailViewModel, or invoke throws
 * ClassCastException.
 */
internal class SeriesDetailToggleFavoriteRef(
    private val receiver: Any?,
) : Function0<Unit> {
  override fun invoke() {
    (receiver as SeriesDetailViewModel).toggleFavorite()
  }
}
