package app.tvplus.streaming

/**
 * Default content type for series grid items: every item gets null.
 */
object SeriesMainContentNoContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every grid item shares one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
