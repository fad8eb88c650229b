/*
 * Sorts recently played series entries newest first by comparing their last-played timestamps in
 * reverse.
 */
package app.tvplus.streaming

import kotlin.comparisons.compareValues

class RecentlyPlayedDescendingComparator : Comparator<RecentlyPlayedSeriesEntry> {
    override fun compare(a: RecentlyPlayedSeriesEntry, b: RecentlyPlayedSeriesEntry): Int {
        // Swapping b and a reverses the order, so timestamp 200 sorts before 100; compareValues
        // ranks null lowest, so null timestamps sort last.
        return compareValues(b.lastPlayedTimestamp, a.lastPlayedTimestamp)
    }
}
