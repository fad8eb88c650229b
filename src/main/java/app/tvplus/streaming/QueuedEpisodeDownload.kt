/*
 * Plain, non-serializable record of one queued episode download, whose storage subpath defaults to
 * "TVplus/Series".
 */
package app.tvplus.streaming

import android.content.Context

data class QueuedEpisodeDownload(
    val context: Context,
    val series: Series,
    val episode: Episode,
    val episodeUrl: String,
    val subPath: String = "TVplus/Series"
)
