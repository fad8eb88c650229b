/*
 * Content-type function that returns null for every item it is given.
 */
package app.tvplus.streaming

internal object EpgSectionItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
