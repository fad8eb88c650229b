/*
 * Draws one series poster per grid index, asking viewModel for its favorite and recently played
 * flags and giving SeriesItem a click callback bound to that series.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Renders a series poster in the grid.
 */
class SeriesMainContentItemContent(
    private val items: List<Series>,
    private val viewModel: SeriesViewModel,
    private val onSeriesSelected: (Series) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        val isFavorite = viewModel.isFavorite(item)
        val isRecentlyPlayed = viewModel.isSeriesRecentlyPlayed(item)

        // Because remember is keyed on the callback and the item, the click lambda stays the same
        // across recompositions until either of them changes.
        SeriesItem(
            series = item,
            isFavorite = isFavorite,
            isRecentlyPlayed = isRecentlyPlayed,
            onClick = remember(onSeriesSelected, item) {
                {
                    onSeriesSelected(item)
                }
            }
        )
    }
}
