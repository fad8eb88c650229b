/*
 * Builds and queues a system download request for a movie. The public folder and relative path
 * come from the subPath setting, and the file name comes from the movie name and the URL's
 * extension.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

/**
 * Hands the movie to the system DownloadManager and returns its download id; null for an empty or
 * non-http URL or when the manager refuses. subPath is a folder under the shared storage: when its
 * first segment is a public folder (Movies, Download...) the file goes there, else under Download.
 * Example: "Movies/Films" and "Matrix.mkv" give Movies/Films/Matrix.mkv.
 */
internal fun enqueueMovieDownload(context: Context, movie: Movie, url: String, subPath: String): Long? {
    val uri = Uri.parse(url.trim())
    // Checked before building the request, so any other scheme returns null without going through
    // the exception path.
    if (uri.scheme != "http" && uri.scheme != "https") return null
    // The extension is taken from the URL's last segment, so ".../film.mkv" gives mkv. A segment
    // with no dot, or no segment at all, gives mp4.
    val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.ifBlank { null } ?: "mp4"
    // Keeps letters, digits, spaces, dots, underscores and hyphens and replaces everything else. A
    // name that ends up blank becomes movie_<streamId>.
    val fileName = movie.name.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trim().ifBlank { "movie_${movie.streamId}" }
    // Empty and whitespace-only segments are dropped, so "/Movies//Films/" yields Movies and
    // Films.
    val segments = subPath.split('/').map { it.trim() }.filter { it.isNotEmpty() }
    val publicFolders = listOf(Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS)
    // The match ignores case, so "movies/x" is saved under the Movies folder.
    val folder = segments.firstOrNull()?.let { first -> publicFolders.firstOrNull { it.equals(first, ignoreCase = true) } }
    // Any other first segment stays in the path under Download, so "Films/New" gives
    // Download/Films/New/<name>.<ext>.
    val relativePath = (if (folder != null) segments.drop(1) else segments) + "$fileName.$extension"
    return try {
        val request = DownloadManager.Request(uri)
            .setTitle(movie.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(folder ?: Environment.DIRECTORY_DOWNLOADS, relativePath.joinToString("/"))
        // A service missing or refusing the request ends in the catch below, which logs the
        // failure and returns null.
        context.getSystemService(DownloadManager::class.java).enqueue(request)
    } catch (e: Exception) {
        Log.e("MovieDownload", "Failed to enqueue ${movie.streamId}", e)
        null
    }
}
