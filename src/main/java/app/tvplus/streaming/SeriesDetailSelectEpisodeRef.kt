package app.tvplus.streaming

/**
 * Arity 1 is the single Episode argument. Any receiver that isn't a SeriesDetailViewModel throws
 * ClassCastException.
 */
internal class SeriesDetailSelectEpisodeRef(
    private val receiver: Any?,
) : Function1<Episode, Unit> {
  override fun invoke(episode: Episode) {
    (receiver as SeriesDetailViewModel).selectEpisode(episode)
  }
}
