/*
 * Watches one DownloadManager download for an episode, polling it once a second and mirroring its
 * state into the view model's per-episode download state. A successful download saves its file URI
 * to shared preferences and to the repository. A failed or vanished download resets the episode's
 * state. Every outcome clears the stored active download id. After the loop ends, the episode's
 * job entry is dropped and the next queued episode download is started.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.delay

internal suspend fun SeriesDetailViewModel.monitorEpisodeDownload(
	context: Context,
	downloadId: Long,
	episodeId: String,
	series: Series,
	episode: Episode
) {
	val preferences = context.getSharedPreferences("movie_data", Context.MODE_PRIVATE)
	val repository = MovieDataRepository(context)
	val downloadManager = context.getSystemService(DownloadManager::class.java) ?: return
	val monitorStartedAtMs = System.currentTimeMillis()
	// Poll the download once per second until it finishes, fails or disappears
	while (true) {
		val query = DownloadManager.Query().setFilterById(downloadId)
		val keepMonitoring = downloadManager.query(query).use { cursor ->
			if (!cursor.moveToFirst()) {
				clearActiveEpisodeDownloadId(preferences, episodeId)
				updateEpisodeDownloadState(episodeId, EpisodeDownloadUiState())
				false
			} else {
				val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
				val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
				val downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
					.coerceAtLeast(0L)
				val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
					.coerceAtLeast(0L)
				// Time is measured from when monitoring started, not from when the download was
				// enqueued. The value is floored at 1 so the first poll never reports zero elapsed
				// seconds.
				val elapsedSeconds = ((System.currentTimeMillis() - monitorStartedAtMs) / 1000L).coerceAtLeast(1L)
				val etaSeconds = calculateDownloadEtaSeconds(downloadedBytes, totalBytes, elapsedSeconds)
				// For example, 25 of 200 bytes gives 2500 / 200 = 12 percent. While the total is
				// unknown, the last reported progress is kept so the bar does not drop to 0.
				val progress = if (totalBytes > 0L) {
					((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
				} else {
					_episodeDownloadStates.value[episodeId]?.progress ?: 0
				}
				when (status) {
					DownloadManager.STATUS_SUCCESSFUL -> {
						// If no URI comes back, nothing is persisted and isComplete stays false
						// even though progress shows 100.
						val downloadedUri = downloadManager.getUriForDownloadedFile(downloadId)
						if (downloadedUri != null) {
							saveDownloadedEpisodeUri(preferences, episodeId, downloadedUri)
							repository.saveDownloadedSeriesEpisode(series, episode, downloadedUri)
						}
						clearActiveEpisodeDownloadId(preferences, episodeId)
						updateEpisodeDownloadState(
							episodeId,
							EpisodeDownloadUiState(
								progress = 100,
								downloadedBytes = totalBytes.takeIf { it > 0L } ?: downloadedBytes,
								totalSizeBytes = totalBytes,
								etaSeconds = 0L,
								downloadedUri = downloadedUri,
								isComplete = downloadedUri != null
							)
						)
						false
					}
					DownloadManager.STATUS_FAILED -> {
						clearActiveEpisodeDownloadId(preferences, episodeId)
						updateEpisodeDownloadState(
							episodeId,
							EpisodeDownloadUiState(
								isFailed = true,
								errorMessage = "Episode download failed. Reason: $reason"
							)
						)
						Toast.makeText(context, "Episode download failed. Reason: $reason", Toast.LENGTH_SHORT).show()
						false
					}
					else -> {
						updateEpisodeDownloadState(
							episodeId,
							EpisodeDownloadUiState(
								downloadId = downloadId,
								progress = progress,
								downloadedBytes = downloadedBytes,
								totalSizeBytes = totalBytes,
								etaSeconds = etaSeconds,
								isInProgress = true
							)
						)
						true
					}
				}
			}
		}
		if (!keepMonitoring) {
			break
		}
		delay(1_000)
	}
	// Runs only after the loop has ended, so the next queued download starts once this one is no
	// longer tracked.
	episodeDownloadJobs.remove(episodeId)
	startNextQueuedEpisodeDownload()
}
