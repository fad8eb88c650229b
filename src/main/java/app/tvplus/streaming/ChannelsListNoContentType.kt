/*
 * A content-type function that returns null for every channel item passed.
 */
package app.tvplus.streaming

object ChannelsListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
