package app.tvplus.streaming

// Default content type: every category maps to null.
object MovieCategoryNoContentType : (MovieCategory) -> Any? {
    /**
     * Ignores its argument, so the content type never differs between categories.
     */
    override fun invoke(category: MovieCategory): Any? = null
}
