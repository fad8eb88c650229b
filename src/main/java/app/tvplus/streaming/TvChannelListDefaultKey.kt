/*
 * Key function that returns null for every item, whatever it is.
 */
package app.tvplus.streaming

object TvChannelListDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
