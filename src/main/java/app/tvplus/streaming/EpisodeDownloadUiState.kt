/*
 * Holds an immutable snapshot of one episode download's state for the UI; the defaults describe a
 * download with no id, no progress and every status flag false.
 */
package app.tvplus.streaming

import android.net.Uri

data class EpisodeDownloadUiState(
    val downloadId: Long? = null,
    val progress: Int = 0,
    val downloadedBytes: Long = 0L,
    val totalSizeBytes: Long = 0L,
    val etaSeconds: Long? = null,
    val downloadedUri: Uri? = null,
    val isInProgress: Boolean = false,
    val isQueued: Boolean = false,
    val isComplete: Boolean = false,
    val isFailed: Boolean = false,
    val errorMessage: String? = null,
)
