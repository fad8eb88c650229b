/*
 * Maps a lazy list index to its EPG listing, then to that listing's content type.
 */
package app.tvplus.streaming

internal class EpgSectionItemsContentTypeLookup(
    private val contentType: (EpgListing) -> Any?,
    private val items: List<EpgListing>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType(item)
}
}
