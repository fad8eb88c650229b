package app.tvplus.streaming

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This takes no arguments. The receiver must be a SeriesDetailViewModel, or invoke throws
 * ClassCastException.
 */
internal class SeriesDetailToggleFavoriteRef(
    receiver: Any?,
) : FunctionReferenceImpl(
  0,
  receiver,
  SeriesDetailViewModel::class.java,
  "toggleFavorite",
  "toggleFavorite()V",
  0
), Function0<Unit> {
  override fun invoke() {
    (receiver as SeriesDetailViewModel).toggleFavorite()
  }
}
