package app.tvplus.streaming

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * This has the same target and signature as SeriesDetailEpisodeUrlRef, and forwards the result
 * unchanged, null included.
 */
internal class SeriesDetailEpisodeUrlRefSecond(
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
