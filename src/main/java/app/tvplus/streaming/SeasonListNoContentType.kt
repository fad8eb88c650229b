package app.tvplus.streaming

// Default content type for the season list: none.
object SeasonListNoContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(item: Any?): Any? = null
}
