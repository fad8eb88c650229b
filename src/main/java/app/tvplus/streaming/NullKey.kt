package app.tvplus.streaming

import kotlin.jvm.functions.Function1

/**
 * Returns null for every item, whatever is passed in.
 */
object NullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
