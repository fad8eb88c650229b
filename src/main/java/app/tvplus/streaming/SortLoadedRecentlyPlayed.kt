package app.tvplus.streaming

// Most recently played entries first.
fun sortLoadedRecentlyPlayed(entries: List<RecentlyPlayedEntry>): List<RecentlyPlayedEntry> {
    // sortedByDescending is stable, so equal timestamps keep their input order.
    return entries.sortedByDescending { it.lastPlayedTimestamp }
}
