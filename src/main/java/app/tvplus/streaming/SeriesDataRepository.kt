package app.tvplus.streaming

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import kotlinx.serialization.encodeToString

class SeriesDataRepository(context: Context) {
    /**
     * Each list is stored as one whole JSON string under its own key, so every save rewrites the
     * entire list.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("series_data", Context.MODE_PRIVATE)
    
    private val favoritesKey = "series_favorites_list"
    private val recentlyPlayedKey = "series_recently_played_list"
    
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

    fun saveFavorites(favorites: List<Series>) {
        try {
            val jsonString = JsonParser.encodeToString(favorites)
            // By default this edit is applied asynchronously, so the write may not be on disk when
            // this returns.
            prefs.edit {
                putString(favoritesKey, jsonString)
            }
        } catch (e: Exception) {
            Log.e("SeriesDataRepository", "Failed to save favorites: ${e.message}", e)
        }
    }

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
