package app.tvplus.streaming

// Default item key for the season list: none.
object SeasonListItemsDefault1 : Function1<Any?, Any?> {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(it: Any?): Any? = null
}
