package app.tvplus.streaming

import android.content.Context

/**
 * Arity 2 covers Context then Episode, in that order. The receiver
 * must be a SeriesDetailViewModel.
 */
internal class SeriesDetailRestoreDownloadRef(
    private val receiver: Any?,
) : Function2<Context, Episode, Unit> {
  override fun invoke(context: Context, episode: Episode) {
    (receiver as SeriesDetailViewModel).restoreEpisodeDownloadState(context, episode)
  }
}
