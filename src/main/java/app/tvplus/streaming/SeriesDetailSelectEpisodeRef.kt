package app.tvplus.streaming

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 is the single Episode argument. Any receiver that isn't a SeriesDetailViewModel throws
 * ClassCastException.
 */
internal class SeriesDetailSelectEpisodeRef(
    receiver: Any?,
) : FunctionReferenceImpl(
  1,
  receiver,
  SeriesDetailViewModel::class.java,
  "selectEpisode",
  "selectEpisode(Lapp/tvplus/streaming/Episode;)V",
  0
), Function1<Episode, Unit> {
  override fun invoke(episode: Episode) {
    (receiver as SeriesDetailViewModel).selectEpisode(episode)
  }
}
