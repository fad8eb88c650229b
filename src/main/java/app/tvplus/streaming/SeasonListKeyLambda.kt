package app.tvplus.streaming

// Maps an item index to the key of the season at that position.
class SeasonListKeyLambda(
    private val key: Function1<Season, Any?>,
    private val items: List<Season>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items.get(index))
}
