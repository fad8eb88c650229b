/*
 * Same index-to-content-type adapter as for episodes, used here over season items.
 */
package app.tvplus.streaming

import kotlin.jvm.functions.Function1

class SeasonContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
