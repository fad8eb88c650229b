package app.tvplus.streaming

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Returns whatever getEpisodeUrl gives, null included. The receiver must be a
 * SeriesDetailViewModel.
 */
internal class SeriesDetailEpisodeUrlRef(
    receiver: Any?,
) : FunctionReferenceImpl(
  1,
  receiver,
  SeriesDetailViewModel::class.java,
  "getEpisodeUrl",
  "getEpisodeUrl(Lapp/tvplus/streaming/Episode;)Ljava/lang/String;",
  0
), Function1<Episode, String?> {
  override fun invoke(episode: Episode): String? =
    (receiver as SeriesDetailViewModel).getEpisodeUrl(episode)
}
