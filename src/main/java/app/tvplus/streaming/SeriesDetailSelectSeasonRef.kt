package app.tvplus.streaming

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is the single Season argument. Any receiver that isn't a SeriesDetailViewModel throws
 * ClassCastException.
 */
internal class SeriesDetailSelectSeasonRef(
    receiver: Any?,
) : FunctionReferenceImpl(
  1,
  receiver,
  SeriesDetailViewModel::class.java,
  "selectSeason",
  "selectSeason(Lapp/tvplus/streaming/Season;)V",
  0
), Function1<Season, Unit> {
  override fun invoke(season: Season) {
    (receiver as SeriesDetailViewModel).selectSeason(season)
  }
}
