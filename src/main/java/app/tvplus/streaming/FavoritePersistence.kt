/*
 * Stores two JSON-encoded lists, favorite series and recently played entries, under separate keys
 * of one private preferences file, with JsonParser used for both directions. The load methods
 * return an empty list when nothing is stored or decoding fails. The save methods log encoding
 * errors and do not throw, so unreadable data simply reads back as empty. logSeriesPlayed builds
 * on loadRecentlyPlayed and saveRecentlyPlayed to keep that history free of duplicates and capped
 * in size.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import kotlinx.serialization.encodeToString

/**
 * Handles persisting and loading favorite series from SharedPreferences
 */
class FavoritePersistence(context: Context) {
    
    /**
     * Both lists live in this one preferences file and are told apart only by the two keys below.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "series_data",
        Context.MODE_PRIVATE
    )
    
    private val FAVORITES_KEY = "series_favorites_list"
    private val RECENTLY_PLAYED_KEY = "series_recently_played_list"
    
    /**
     * Load favorite series from SharedPreferences
     */
    fun loadFavorites(): List<Series> {
        val jsonString = prefs.getString(FAVORITES_KEY, null)
        
        // A stored string that no longer matches the current Series shape lands in the catch and
        // yields an empty list, not a crash.
        return try {
            if (jsonString != null) {
                JsonParser.decodeFromString<List<Series>>(jsonString)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("FavoritePersistence", "Failed to load favorites: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Save favorite series to SharedPreferences
     */
    fun saveFavorites(favorites: List<Series>) {
        try {
            val jsonString = JsonParser.encodeToString(favorites)
            // The core-ktx edit block applies by default, so the write is queued asynchronously
            // rather than committed before returning.
            prefs.edit {
                putString(FAVORITES_KEY, jsonString)
            }
        } catch (e: Exception) {
            Log.e("FavoritePersistence", "Failed to save favorites: ${e.message}", e)
        }
    }
    
    /**
     * Load recently played series entries from SharedPreferences
     */
    fun loadRecentlyPlayed(): List<RecentlyPlayedSeriesEntry> {
        val jsonString = prefs.getString(RECENTLY_PLAYED_KEY, null)
        
        return try {
            if (jsonString != null) {
                JsonParser.decodeFromString<List<RecentlyPlayedSeriesEntry>>(jsonString)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("FavoritePersistence", "Failed to load recently played: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Save recently played series entries to SharedPreferences
     */
    fun saveRecentlyPlayed(entries: List<RecentlyPlayedSeriesEntry>) {
        try {
            val jsonString = JsonParser.encodeToString(entries)
            prefs.edit {
                putString(RECENTLY_PLAYED_KEY, jsonString)
            }
        } catch (e: Exception) {
            Log.e("FavoritePersistence", "Failed to save recently played: ${e.message}", e)
        }
    }
    
    /**
     * Log that a series was played
     */
    fun logSeriesPlayed(series: Series) {
        // Example: stored A at 100 and B at 200, then A is played at 300; the old A is removed, A
        // at 300 is added, and sorting gives A, B. With 51 entries, take(50) drops the oldest.
        val current = loadRecentlyPlayed().toMutableList()
        val now = System.currentTimeMillis()
        
        // Remove existing entry for this series
        current.removeAll { it.series.seriesId == series.seriesId }
        
        // Add new entry
        current.add(RecentlyPlayedSeriesEntry(series, now))
        
        // Keep only the most recent 50 items
        val limited = current.sortedByDescending { it.lastPlayedTimestamp }.take(50)
        
        saveRecentlyPlayed(limited)
    }
}
