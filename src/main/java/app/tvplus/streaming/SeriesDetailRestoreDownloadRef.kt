package app.tvplus.streaming

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 covers Context then Episode, in that order, matching the signature string. The receiver
 * must be a SeriesDetailViewModel.
 */
internal class SeriesDetailRestoreDownloadRef(
    receiver: Any?,
) : FunctionReferenceImpl(
  2,
  receiver,
  SeriesDetailViewModel::class.java,
  "restoreEpisodeDownloadState",
  "restoreEpisodeDownloadState(Landroid/content/Context;Lapp/tvplus/streaming/Episode;)V",
  0
), Function2<Context, Episode, Unit> {
  override fun invoke(context: Context, episode: Episode) {
    (receiver as SeriesDetailViewModel).restoreEpisodeDownloadState(context, episode)
  }
}
