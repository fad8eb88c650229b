package app.tvplus.streaming

/**
 * Returns whatever getEpisodeUrl gives. The receiver must be a
 * SeriesDetailViewModel.
 */
internal class SeriesDetailEpisodeUrlRef(
    private val receiver: Any?,
) : Function1<Episode, String> {
  override fun invoke(episode: Episode): String =
    (receiver as SeriesDetailViewModel).getEpisodeUrl(episode)
}
