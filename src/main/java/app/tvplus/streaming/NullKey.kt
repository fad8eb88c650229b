/*
 * Key function that ignores its item and always returns null.
 */
package app.tvplus.streaming

object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
