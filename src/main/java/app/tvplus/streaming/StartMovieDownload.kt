/*
 * Picks one URL from the view model's candidates, hands it to enqueueMovieDownload and writes the
 * outcome into the caller's Compose state. A non-null id means the download started, so it is
 * saved in the repository as the movie's active download. A null id resets the progress fields and
 * marks the download as failed.
 */
package app.tvplus.streaming

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun startMovieDownload(
    viewModel: MoviesViewModel,
    movie: Movie,
    context: Context,
    subPath: String,
    movieDataRepository: MovieDataRepository,
    isDownloadInProgress: MutableState<Boolean>,
    downloadId: MutableState<Long?>,
    showDownloadProgressDialog: MutableState<Boolean>,
    isDownloadFailed: MutableState<Boolean>,
    downloadFailureMessage: MutableState<String?>,
    downloadProgress: MutableState<Int>,
    downloadedBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    isDownloadComplete: MutableState<Boolean>
) {
    val candidates = viewModel.buildMovieUrlCandidates(movie)
    // With zero or one candidate there is nothing to compare, so the speed check in
    // selectFastestDownloadUrl is skipped and the only candidate, if any, is used.
    val selectedUrl = if (candidates.size <= 1) {
        candidates.firstOrNull().orEmpty()
    } else {
        selectFastestDownloadUrl(candidates)
    }
    val started = enqueueMovieDownload(
        context = context,
        movie = movie,
        url = selectedUrl,
        subPath = subPath
    )
    if (started != null) {
        // The id is saved under the movie's streamId so trackMovieDownload can clear it once the
        // download ends.
        movieDataRepository.saveActiveMovieDownloadId(movie.streamId, started)
        isDownloadInProgress.value = true
        downloadId.value = started
        showDownloadProgressDialog.value = true
        isDownloadFailed.value = false
        downloadFailureMessage.value = null
    } else {
        // Leftover progress from an earlier attempt is wiped so the dialog shows only the failure.
        downloadId.value = null
        downloadProgress.value = 0
        downloadedBytes.value = 0L
        totalBytes.value = 0L
        isDownloadInProgress.value = false
        isDownloadComplete.value = false
        isDownloadFailed.value = true
        downloadFailureMessage.value = "Failed to start movie download."
        // The dialog opens in both branches, showing either progress or the failure message.
        showDownloadProgressDialog.value = true
    }
}
