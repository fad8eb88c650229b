/*
 * Adapts a search text callback so each query change goes straight to
 * viewModel.onSearchQueryChanged.
 */
package app.tvplus.streaming

internal class SeriesSearchQueryChanged(
    private val viewModel: SeriesViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchQueryChanged(query)
    }
}
