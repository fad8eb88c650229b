package app.tvplus.streaming

import android.content.Context

/**
 * Arity 2 covers Context then Episode, in that order.
 */
internal class SeriesDetailRestoreDownloadRef(
    private val viewModel: SeriesDetailViewModel,
) : Function2<Context, Episode, Unit> {
  override fun invoke(context: Context, episode: Episode) {
    viewModel.restoreEpisodeDownloadState(context, episode)
  }
}
