package app.tvplus.streaming

/**
 * Arity 1 is the single Episode argument.
 */
internal class SeriesDetailSelectEpisodeRef(
    private val viewModel: SeriesDetailViewModel,
) : Function1<Episode, Unit> {
  override fun invoke(episode: Episode) {
    viewModel.selectEpisode(episode)
  }
}
