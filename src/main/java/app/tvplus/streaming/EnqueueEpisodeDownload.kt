/*
 * Queues a series episode with the system download manager under the public Downloads folder,
 * named after the episode.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

/**
 * Hands the episode to the system DownloadManager, saved as Downloads/<subPath>/<title>.<ext>.
 * Returns the download id, or null when the request could not be made.
 */
fun enqueueEpisodeDownload(context: Context, episode: Episode, url: String, subPath: String): Long? {
    val baseName = episode.title?.takeIf { it.isNotBlank() } ?: "episode_${episode.id}"
    // Characters that file systems reject become underscores, and a missing extension defaults to
    // mp4; the title "A/B" gives "A_B.mp4".
    val fileName = "${baseName.replace(Regex("[\\\\/:*?\"<>|]"), "_")}.${episode.containerExtension ?: "mp4"}"
    return try {
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(baseName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$subPath/$fileName")
        // Gives null when the service is unavailable. Exceptions, such as the platform rejecting a
        // non-http URL, are logged and also give null.
        context.getSystemService(DownloadManager::class.java)?.enqueue(request)
    } catch (e: Exception) {
        Log.e("EnqueueEpisodeDownload", "Failed to enqueue episode download: ${e.message}", e)
        null
    }
}
