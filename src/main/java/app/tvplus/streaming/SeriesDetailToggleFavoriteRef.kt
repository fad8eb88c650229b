/*
 * Callback that forwards each call to the view model's toggleFavorite and returns nothing.
 */
package app.tvplus.streaming

/**
 * This takes no arguments.
 */
internal class SeriesDetailToggleFavoriteRef(
    private val viewModel: SeriesDetailViewModel,
) : Function0<Unit> {
  override fun invoke() {
    viewModel.toggleFavorite()
  }
}
