/*
 * Keeps the downloaded movies and series episodes as StateFlows seeded from the repository when
 * the object is built. A delete removes the stored file first, then the repository record, then
 * re-reads both lists so collectors see the new state. The flows change only through refresh(), so
 * anything written to the repository elsewhere appears only after refresh() is called.
 */
package app.tvplus.streaming

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The downloaded movies and series episodes that MovieDataRepository keeps, for the Downloads
 * screen. Deleting an entry removes its file and its android.app.DownloadManager record as well.
 */
class DownloadManager(private val context: Context, private val repository: MovieDataRepository) {
    /**
     * Loaded once in the constructor; these values stay the same until refresh() runs.
     */
    private val _downloadedMovies = MutableStateFlow(repository.loadDownloadedMovies())
    val downloadedMovies: StateFlow<List<DownloadedMovieEntry>> = _downloadedMovies.asStateFlow()

    private val _downloadedSeriesEpisodes = MutableStateFlow(repository.loadDownloadedSeriesEpisodes())
    val downloadedSeriesEpisodes: StateFlow<List<DownloadedSeriesEpisodeEntry>> = _downloadedSeriesEpisodes.asStateFlow()

    /** Re-reads both lists, e.g. when the screen opens after a download finished elsewhere. */
    fun refresh() {
        _downloadedMovies.value = repository.loadDownloadedMovies()
        _downloadedSeriesEpisodes.value = repository.loadDownloadedSeriesEpisodes()
    }

    /**
     * The repository record is removed even if the file delete failed, because deleteFile logs its
     * errors and does not throw them.
     */
    fun deleteMovie(entry: DownloadedMovieEntry) {
        deleteFile(entry.uri)
        repository.removeDownloadedMovie(entry.movie.streamId)
        refresh()
    }

    /**
     * Removes every file and record first and refreshes once at the end, so deleting a whole
     * season emits a single update rather than one per episode.
     */
    fun deleteSeriesEpisodes(entries: List<DownloadedSeriesEpisodeEntry>) {
        entries.forEach { entry ->
            deleteFile(entry.uri)
            repository.removeDownloadedSeriesEpisode(entry.episode.id)
        }
        refresh()
    }

    /**
     * A URI the system download manager handed out (content://downloads/.../<id>) is removed with
     * its record, which deletes the file; a file:// URI or a document of a chosen folder is deleted
     * directly.
     */
    private fun deleteFile(uriString: String) {
        val uri = Uri.parse(uriString)
        // Any exception is logged and swallowed, so callers always go on to remove the repository
        // record.
        runCatching {
            when {
                // Handled before the authority checks; the result of File.delete is ignored.
                uri.scheme == "file" -> uri.path?.let { File(it).delete() }
                // The download id is taken from the last path segment. A non-numeric segment, or a
                // missing system service, does nothing.
                uri.authority == "downloads" -> uri.lastPathSegment?.toLongOrNull()?.let {
                    context.getSystemService(android.app.DownloadManager::class.java)?.remove(it)
                }
                DocumentsContract.isDocumentUri(context, uri) -> DocumentsContract.deleteDocument(context.contentResolver, uri)
                else -> context.contentResolver.delete(uri, null, null)
            }
        }.onFailure { Log.e("DownloadManager", "Failed to delete $uriString: ${it.message}", it) }
    }
}
