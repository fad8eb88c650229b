package app.tvplus.streaming

/**
 * This has the same target and signature as SeriesDetailEpisodeUrlRef, and forwards the result
 * unchanged.
 */
internal class SeriesDetailEpisodeUrlRefSecond(
    private val viewModel: SeriesDetailViewModel,
) : Function1<Episode, String> {
  override fun invoke(episode: Episode): String =
    viewModel.getEpisodeUrl(episode)
}
