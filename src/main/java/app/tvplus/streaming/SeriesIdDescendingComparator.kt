/*
 * Sorts series by seriesId with the largest first, by swapping the compareValues arguments.
 */
package app.tvplus.streaming

internal class SeriesIdDescendingComparator : Comparator<Series> {
    override fun compare(a: Series, b: Series): Int {
        return compareValues(b.seriesId, a.seriesId)
    }
}
