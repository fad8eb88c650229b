package app.tvplus.streaming

/**
 * Returns whatever the view model's getEpisodeUrl gives.
 */
internal class SeriesDetailEpisodeUrlRef(
    private val viewModel: SeriesDetailViewModel,
) : Function1<Episode, String> {
  override fun invoke(episode: Episode): String =
    viewModel.getEpisodeUrl(episode)
}
