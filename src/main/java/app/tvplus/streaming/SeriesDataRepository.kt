/*
 * Stores series favourites and recently played entries as whole JSON lists in the private
 * "series_data" preferences, so callers load a list, change it and save it back. Top-level
 * functions keep per-episode download state in whatever SharedPreferences the caller passes. That
 * state is a finished file URI, which downloadedEpisodeFileExists can recheck, and a separate
 * in-progress download id that is saved, read and cleared on its own.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import java.io.File
import kotlinx.serialization.encodeToString

class SeriesDataRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("series_data", Context.MODE_PRIVATE)
    
    private val favoritesKey = "series_favorites_list"
    private val recentlyPlayedKey = "series_recently_played_list"
    
    /**
     * Gives an empty list both when nothing is stored and when decoding fails; a bad string stays
     * stored until the next save replaces it.
     */
    fun loadFavorites(): List<Series> {
        val jsonString = prefs.getString(favoritesKey, null)
        return try {
            if (jsonString != null) {
                JsonParser.decodeFromString<List<Series>>(jsonString)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("SeriesDataRepository", "Failed to load favorites: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Replaces the whole stored list; if encoding throws, the error is logged and the old value
     * stays. The edit block applies asynchronously.
     */
    fun saveFavorites(favorites: List<Series>) {
        try {
            val jsonString = JsonParser.encodeToString(favorites)
            prefs.edit {
                putString(favoritesKey, jsonString)
            }
        } catch (e: Exception) {
            Log.e("SeriesDataRepository", "Failed to save favorites: ${e.message}", e)
        }
    }

    /**
     * Same fallback as loadFavorites: missing or undecodable data yields an empty list.
     */
    fun loadRecentlyPlayed(): List<RecentlyPlayedSeriesEntry> {
        val jsonString = prefs.getString(recentlyPlayedKey, null)
        return try {
            if (jsonString != null) {
                JsonParser.decodeFromString<List<RecentlyPlayedSeriesEntry>>(jsonString)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("SeriesDataRepository", "Failed to load recently played: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Overwrites the full list; nothing is written when encoding fails.
     */
    fun saveRecentlyPlayed(entries: List<RecentlyPlayedSeriesEntry>) {
        try {
            val jsonString = JsonParser.encodeToString(entries)
            prefs.edit {
                putString(recentlyPlayedKey, jsonString)
            }
        } catch (e: Exception) {
            Log.e("SeriesDataRepository", "Failed to save recently played: ${e.message}", e)
        }
    }
}

// Per-episode download records, kept beside the movie ones in the "movie_data" preferences:
// the key is the prefix plus the episode id, e.g. episode "77" gives "downloaded_episode_uri_77".
private const val downloadedEpisodeUriPrefix = "downloaded_episode_uri_"
private const val activeEpisodeDownloadIdPrefix = "active_episode_download_id_"

/**
 * A missing or blank string gives null; for example, a stored "" for episode "77" returns null
 * rather than an empty Uri.
 */
fun loadDownloadedEpisodeUri(prefs: SharedPreferences, episodeId: String): Uri? =
    prefs.getString(downloadedEpisodeUriPrefix + episodeId, null)?.takeIf { it.isNotBlank() }?.let(Uri::parse)

fun saveDownloadedEpisodeUri(prefs: SharedPreferences, episodeId: String, uri: Uri) {
    prefs.edit { putString(downloadedEpisodeUriPrefix + episodeId, uri.toString()) }
}

/**
 * A file URI is checked on disk; any other (a content URI from DownloadManager) counts when it can
 * still be opened.
 */
fun downloadedEpisodeFileExists(context: Context, uri: Uri): Boolean =
    if (uri.scheme == "file") {
        // A URI without a path yields false through the null-safe comparison.
        uri.path?.let { File(it).exists() } == true
    } else {
        // Opening read-only and closing through use proves the URI is readable; a null descriptor
        // or any thrown exception gives false.
        runCatching { context.contentResolver.openFileDescriptor(uri, "r")?.use { true } == true }.getOrDefault(false)
    }

/**
 * Any non-positive value is treated as no active download and returns null.
 */
fun loadActiveEpisodeDownloadId(prefs: SharedPreferences, episodeId: String): Long? =
    prefs.getLong(activeEpisodeDownloadIdPrefix + episodeId, -1L).takeIf { it > 0L }

fun saveActiveEpisodeDownloadId(prefs: SharedPreferences, episodeId: String, downloadId: Long) {
    // Zero or negative ids are ignored, leaving any id already stored for the episode unchanged.
    if (downloadId <= 0L) return
    prefs.edit { putLong(activeEpisodeDownloadIdPrefix + episodeId, downloadId) }
}

/**
 * After removal the -1 default fails the positive check, so loadActiveEpisodeDownloadId returns
 * null.
 */
fun clearActiveEpisodeDownloadId(prefs: SharedPreferences, episodeId: String) {
    prefs.edit { remove(activeEpisodeDownloadIdPrefix + episodeId) }
}
