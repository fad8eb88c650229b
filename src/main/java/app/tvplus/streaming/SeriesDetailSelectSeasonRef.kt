package app.tvplus.streaming

/**
 * Arity 1 is the single Season argument. Any receiver that isn't a SeriesDetailViewModel throws
 * ClassCastException.
 */
internal class SeriesDetailSelectSeasonRef(
    private val receiver: Any?,
) : Function1<Season, Unit> {
  override fun invoke(season: Season) {
    (receiver as SeriesDetailViewModel).selectSeason(season)
  }
}
