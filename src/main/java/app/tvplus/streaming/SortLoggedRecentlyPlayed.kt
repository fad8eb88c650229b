package app.tvplus.streaming

// Most recently played entries first.
fun sortLoggedRecentlyPlayed(entries: List<RecentlyPlayedEntry>): List<RecentlyPlayedEntry> {
    // Returns a new list and leaves the input list unchanged.
    return entries.sortedByDescending { it.lastPlayedTimestamp }
}
