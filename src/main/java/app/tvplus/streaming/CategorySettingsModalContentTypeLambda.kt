package app.tvplus.streaming

class CategorySettingsModalContentTypeLambda(
    private val items: List<IptvCategory>,
    ) : (Int) -> Nothing? {
    /**
     * Always null, so every row shares one content type.
     */
    override fun invoke(index: Int): Nothing? {
        // The item is read only for its index check; there is no content type.
        items[index]
        return null
    }
}
