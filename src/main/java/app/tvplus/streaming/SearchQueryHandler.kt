/*
 * Forwards each search query string to the view model's onSearchQueryChanged.
 */
package app.tvplus.streaming

internal class SearchQueryHandler(
    private val receiver: MoviesViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        receiver.onSearchQueryChanged(query)
    }
}
