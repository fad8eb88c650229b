package app.tvplus.streaming

/**
 * Default content type for category list items: every item gets null.
 */
object SeriesCategoryListNoContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every category item shares one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
