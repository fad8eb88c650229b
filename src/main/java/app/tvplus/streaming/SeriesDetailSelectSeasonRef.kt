package app.tvplus.streaming

/**
 * Arity 1 is the single Season argument.
 */
internal class SeriesDetailSelectSeasonRef(
    private val viewModel: SeriesDetailViewModel,
) : Function1<Season, Unit> {
  override fun invoke(season: Season) {
    viewModel.selectSeason(season)
  }
}
