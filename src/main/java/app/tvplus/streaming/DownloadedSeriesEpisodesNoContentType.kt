/*
 * Gives every item in the episode list the same null content type.
 */
package app.tvplus.streaming

object DownloadedSeriesEpisodesNoContentType : (Any) -> Nothing? {
    /**
     * Every item maps to null, whatever its type.
     */
    override fun invoke(item: Any): Nothing? = null
}
