/*
 * Follows one DownloadManager download, whose id must already be in downloadId, by querying it
 * once a second. Each poll copies the status, byte counts, percent and ETA into the caller's
 * Compose state. Polling stops when the download succeeds, fails or its row is gone, and each of
 * these outcomes clears the movie's active download id in the repository. On success the file's
 * URI is also recorded. The loop suspends in delay, so cancelling the calling coroutine ends it
 * there.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun trackMovieDownload(
    context: Context,
    downloadId: MutableState<Long?>,
    isDownloadInProgress: MutableState<Boolean>,
    isDownloadComplete: MutableState<Boolean>,
    isDownloadFailed: MutableState<Boolean>,
    downloadFailureMessage: MutableState<String?>,
    downloadProgress: MutableState<Int>,
    downloadedBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    downloadEtaSeconds: MutableState<Long?>,
    movieDataRepository: MovieDataRepository,
    movie: Movie,
    downloadedMovieUri: MutableState<Uri?>
) {
    // Without an id only the in-progress flag is cleared; the other states keep their values and
    // the repository is not touched.
    val id = downloadId.value ?: run {
        isDownloadInProgress.value = false
        return
    }

    // All fields are reset before the first query so values from an earlier download are not shown
    // while this one is tracked.
    isDownloadInProgress.value = true
    isDownloadComplete.value = false
    isDownloadFailed.value = false
    downloadFailureMessage.value = null
    downloadProgress.value = 0
    downloadedBytes.value = 0L
    totalBytes.value = 0L
    downloadEtaSeconds.value = null

    val manager = context.getSystemService(DownloadManager::class.java)
    // ETA timing starts when tracking starts, not when the download was enqueued.
    val startedAt = System.currentTimeMillis()

    // Poll the download once a second until it succeeds, fails or its row is gone.
    while (true) {
        val query = DownloadManager.Query().setFilterById(id)
        // use closes the cursor on every pass; the block's Boolean result decides whether the loop
        // continues.
        val keepPolling = manager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                isDownloadInProgress.value = false
                movieDataRepository.clearActiveMovieDownloadId(movie.streamId)
                return@use false
            }

            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // DownloadManager reports -1 while the size is unknown, which is why the published
            // values are floored at zero.
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            downloadedBytes.value = bytesSoFar.coerceAtLeast(0L)
            totalBytes.value = total.coerceAtLeast(0L)
            // The elapsed time is floored at 1 second, so a poll in the first second passes 1
            // instead of 0.
            val elapsedSeconds = ((System.currentTimeMillis() - startedAt) / 1_000L).coerceAtLeast(1L)
            downloadEtaSeconds.value = calculateDownloadEtaSeconds(
                downloadedBytes = downloadedBytes.value,
                totalBytes = totalBytes.value,
                elapsedSeconds = elapsedSeconds
            )
            // The percent updates only once the total is known; for example, 250 of 1000 bytes
            // gives 25. Until then it keeps its previous value.
            if (total > 0L) {
                downloadProgress.value = ((bytesSoFar * 100L) / total)
                    .toInt()
                    .coerceIn(0, 100)
            }

            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // The URI can be null; the download still counts as complete, but it is not
                    // saved as a downloaded movie.
                    val outputUri = manager.getUriForDownloadedFile(id)
                    downloadProgress.value = 100
                    // When the size is known, the byte count is set to the total so the finished
                    // download reads as fully received.
                    downloadedBytes.value = if (total > 0L) total else bytesSoFar.coerceAtLeast(0L)
                    totalBytes.value = total.coerceAtLeast(0L)
                    downloadEtaSeconds.value = 0L
                    isDownloadInProgress.value = false
                    isDownloadComplete.value = true
                    isDownloadFailed.value = false
                    downloadFailureMessage.value = null
                    downloadedMovieUri.value = outputUri
                    if (outputUri != null) {
                        movieDataRepository.saveDownloadedMovie(movie, outputUri)
                    }
                    movieDataRepository.clearActiveMovieDownloadId(movie.streamId)
                    false
                }

                // A failure clears every progress field and any earlier URI, leaving only the
                // failure message.
                DownloadManager.STATUS_FAILED -> {
                    isDownloadInProgress.value = false
                    isDownloadComplete.value = false
                    isDownloadFailed.value = true
                    downloadFailureMessage.value = "Movie download failed."
                    downloadProgress.value = 0
                    downloadedBytes.value = 0L
                    totalBytes.value = 0L
                    downloadEtaSeconds.value = null
                    downloadedMovieUri.value = null
                    movieDataRepository.clearActiveMovieDownloadId(movie.streamId)
                    false
                }

                else -> true
            }
        }

        // Any status other than success or failure, such as pending, running or paused, keeps the
        // loop polling.
        if (!keepPolling) return
        delay(1_000L)
    }
}
