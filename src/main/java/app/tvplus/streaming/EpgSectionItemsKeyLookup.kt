/*
 * Turns a lazy list index into the key the key function gives its EPG listing.
 */
package app.tvplus.streaming

internal class EpgSectionItemsKeyLookup(
    private val key: (EpgListing) -> Any,
    private val items: List<EpgListing>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
    val item = items[index]
    return key(item)
}
}
