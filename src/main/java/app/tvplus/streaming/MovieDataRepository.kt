/*
 * Keeps the app's movie and series state in one private SharedPreferences file. Lists of
 * favorites, recently played titles, downloaded movies and downloaded episodes are stored as JSON
 * strings and rewritten whole on each save. Per-title values live under keys built from a prefix
 * plus the stream id: the resume position, the downloaded file URI and the active download id.
 * Loads fall back to an empty list, zero or null when nothing is stored or the data can't be read.
 * A downloaded movie is recorded both in its JSON list and under its own URI key, and
 * removeDownloadedMovie clears both along with the active download id.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MovieDataRepository(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences("movie_data", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON that has fields the current classes lack still decode;
     * without it such data would throw, and the load methods would return empty lists.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
    }
    
    private val favoritesKey = "favorites_list"
    private val recentlyPlayedKey = "recently_played_list"
    private val downloadedMoviesKey = "downloaded_movies_list"
    private val downloadedSeriesEpisodesKey = "downloaded_series_episodes_list"
    private val multiAudioMovieIdsKey = "multi_audio_movie_ids"
    private val resumePositionPrefix = "resume_position_"
    private val downloadedMovieUriPrefix = "downloaded_movie_uri_"
    private val activeMovieDownloadIdPrefix = "active_movie_download_id_"
    
    /**
     * Returns an empty list both when nothing was saved and when the stored JSON fails to decode;
     * an undecodable value stays in preferences until the next save overwrites it.
     */
    fun loadFavorites(): List<Movie> {
        val favoritesJson = prefs.getString(favoritesKey, null)
        return try {
            if (favoritesJson != null) {
                json.decodeFromString<List<Movie>>(favoritesJson)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to load favorites: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Replaces the stored list outright with no merge, so callers must pass the full list. If
     * encoding fails, the error is logged and the previous value is kept.
     */
    fun saveFavorites(favorites: List<Movie>) {
        try {
            val favoritesJson = json.encodeToString(favorites)
            prefs.edit { 
                putString(favoritesKey, favoritesJson) 
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to save favorites: ${e.message}", e)
        }
    }
    
    /**
     * Uses the same fallback as loadFavorites: missing or undecodable JSON gives an empty list.
     */
    fun loadRecentlyPlayed(): List<RecentlyPlayedEntry> {
        val recentlyPlayedJson = prefs.getString(recentlyPlayedKey, null)
        return try {
            if (recentlyPlayedJson != null) {
                json.decodeFromString<List<RecentlyPlayedEntry>>(recentlyPlayedJson)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to load recently played: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Overwrites the whole list, so its order and length are whatever the caller passes.
     */
    fun saveRecentlyPlayed(entries: List<RecentlyPlayedEntry>) {
        try {
            val value = json.encodeToString(entries)
            prefs.edit { putString(recentlyPlayedKey, value) }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to save recently played: ${e.message}", e)
        }
    }

    fun loadDownloadedMovies(): List<DownloadedMovieEntry> {
        val downloadedMoviesJson = prefs.getString(downloadedMoviesKey, null)
        return try {
            if (downloadedMoviesJson != null) {
                json.decodeFromString<List<DownloadedMovieEntry>>(downloadedMoviesJson)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to load downloaded movies: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Puts the new entry first and drops any older entry with the same streamId, so the list stays
     * newest-first with one entry per movie; e.g. stored [A(5), B(7)] plus a new download of 7
     * gives [B'(7), A(5)].
     */
    fun saveDownloadedMovie(movie: Movie, uri: Uri) {
        try {
            val updated =
                listOf(
                    DownloadedMovieEntry(
                        movie = movie,
                        uri = uri.toString(),
                        downloadedAt = System.currentTimeMillis(),
                    ),
                ) + loadDownloadedMovies().filterNot { it.movie.streamId == movie.streamId }
            prefs.edit {
                putString(
                    downloadedMoviesKey,
                    json.encodeToString(updated),
                )
            }
            // Runs as a separate edit after the list is written, and is skipped if that write
            // throws; saveDownloadedMovieUri itself ignores non-positive ids.
            saveDownloadedMovieUri(movie.streamId, uri)
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to save downloaded movie: ${e.message}", e)
        }
    }

    fun removeDownloadedMovie(streamId: Int) {
        // Non-positive ids are treated as invalid here and in every per-stream method below, which
        // return without touching storage.
        if (streamId <= 0) return
        try {
            val updated = loadDownloadedMovies().filterNot { it.movie.streamId == streamId }
            // The list rewrite and the removal of the URI and active-download-id keys happen in
            // one edit, so they are applied together.
            prefs.edit {
                putString(
                    downloadedMoviesKey,
                    json.encodeToString(updated),
                )
                remove(downloadedMovieUriPrefix + streamId)
                remove(activeMovieDownloadIdPrefix + streamId)
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to remove downloaded movie: ${e.message}", e)
        }
    }

    fun loadDownloadedSeriesEpisodes(): List<DownloadedSeriesEpisodeEntry> {
        val downloadedSeriesEpisodesJson = prefs.getString(downloadedSeriesEpisodesKey, null)
        return try {
            if (downloadedSeriesEpisodesJson != null) {
                json.decodeFromString<List<DownloadedSeriesEpisodeEntry>>(downloadedSeriesEpisodesJson)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to load downloaded series episodes: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Follows the same newest-first, one-per-id rule as saveDownloadedMovie, keyed on episode.id;
     * an episode with a null id is not saved. Unlike movies, no separate URI key is written.
     */
    fun saveDownloadedSeriesEpisode(
        series: Series,
        episode: Episode,
        uri: Uri,
    ) {
        val episodeId = episode.id ?: return
        try {
            val updated =
                listOf(
                    DownloadedSeriesEpisodeEntry(
                        series = series,
                        episode = episode,
                        uri = uri.toString(),
                        downloadedAt = System.currentTimeMillis(),
                    ),
                ) + loadDownloadedSeriesEpisodes().filterNot { it.episode.id == episodeId }
            prefs.edit {
                putString(
                    downloadedSeriesEpisodesKey,
                    json.encodeToString(updated),
                )
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to save downloaded series episode: ${e.message}", e)
        }
    }

    /**
     * A null or blank id returns early; otherwise every entry whose episode id matches is dropped.
     */
    fun removeDownloadedSeriesEpisode(episodeId: String?) {
        if (episodeId.isNullOrBlank()) return
        try {
            val updated = loadDownloadedSeriesEpisodes().filterNot { it.episode.id == episodeId }
            prefs.edit {
                putString(
                    downloadedSeriesEpisodesKey,
                    json.encodeToString(updated),
                )
            }
        } catch (e: Exception) {
            Log.e("MovieDataRepository", "Failed to remove downloaded series episode: ${e.message}", e)
        }
    }

    /**
     * Ids are stored as strings because preferences have no int set; any string that fails
     * toIntOrNull is skipped instead of failing the load.
     */
    fun loadMultiAudioMovieIds(): Set<Int> {
        return prefs
            .getStringSet(multiAudioMovieIdsKey, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Replaces the stored set wholesale; an empty set is stored as empty, not removed.
     */
    fun saveMultiAudioMovieIds(ids: Set<Int>) {
        prefs.edit {
            putStringSet(
                multiAudioMovieIdsKey,
                ids.map { it.toString() }.toSet(),
            )
        }
    }

    /**
     * coerceAtLeast guards against a negative stored value, so callers always get 0 or a positive
     * offset.
     */
    fun loadResumePosition(streamId: Int): Long {
        if (streamId <= 0) return 0L
        return prefs.getLong(resumePositionPrefix + streamId, 0L).coerceAtLeast(0L)
    }

    /**
     * A zero or negative position deletes the key instead of storing it, so loadResumePosition
     * then returns 0, the same as never played; e.g. saving (12, 0) removes "resume_position_12".
     */
    fun saveResumePosition(streamId: Int, positionMs: Long) {
        if (streamId <= 0) return
        if (positionMs <= 0L) {
            clearResumePosition(streamId)
            return
        }
        prefs.edit {
            putLong(resumePositionPrefix + streamId, positionMs)
        }
    }

    fun clearResumePosition(streamId: Int) {
        if (streamId <= 0) return
        prefs.edit {
            remove(resumePositionPrefix + streamId)
        }
    }

    /**
     * A blank stored string is treated as absent, so callers get null rather than a parsed empty
     * Uri.
     */
    fun loadDownloadedMovieUri(streamId: Int): Uri? {
        if (streamId <= 0) return null
        return prefs
            .getString(downloadedMovieUriPrefix + streamId, null)
            ?.takeIf { it.isNotBlank() }
            ?.let(Uri::parse)
    }

    fun saveDownloadedMovieUri(streamId: Int, uri: Uri) {
        if (streamId <= 0) return
        prefs.edit {
            putString(downloadedMovieUriPrefix + streamId, uri.toString())
        }
    }

    /**
     * Removes only the URI key; the downloaded-movies list keeps its entry, unlike with
     * removeDownloadedMovie.
     */
    fun clearDownloadedMovieUri(streamId: Int) {
        if (streamId <= 0) return
        prefs.edit {
            remove(downloadedMovieUriPrefix + streamId)
        }
    }

    /**
     * -1 is the default when no key exists, and takeIf turns it, or any stored zero or negative
     * value, into null. saveActiveMovieDownloadId never writes non-positive values.
     */
    fun loadActiveMovieDownloadId(streamId: Int): Long? {
        if (streamId <= 0) return null
        return prefs
            .getLong(activeMovieDownloadIdPrefix + streamId, -1L)
            .takeIf { it > 0L }
    }

    fun saveActiveMovieDownloadId(streamId: Int, downloadId: Long) {
        if (streamId <= 0 || downloadId <= 0L) return
        prefs.edit {
            putLong(activeMovieDownloadIdPrefix + streamId, downloadId)
        }
    }

    /**
     * Removes only the download id key, leaving the downloaded-movies list and the URI key in
     * place.
     */
    fun clearActiveMovieDownloadId(streamId: Int) {
        if (streamId <= 0) return
        prefs.edit {
            remove(activeMovieDownloadIdPrefix + streamId)
        }
    }
}
