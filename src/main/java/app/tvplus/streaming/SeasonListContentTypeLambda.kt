package app.tvplus.streaming

// Maps an item index to the content type of the season at that position.
class SeasonListContentTypeLambda(
    private val contentType: Function1<Season, Any?>,
    private val items: List<Season>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; contentType may itself return null.
     */
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
