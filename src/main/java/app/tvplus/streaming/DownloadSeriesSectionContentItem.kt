/*
 * Renders the series card at a grid index, where each item is one series' list of downloaded
 * episodes.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class DownloadSeriesSectionContentItem(
    private val items: List<List<DownloadedSeriesEpisodeEntry>>,
    private val firstSeriesFocusRequester: FocusRequester,
    private val onSeriesClick: (List<DownloadedSeriesEpisodeEntry>) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val episodes = items[index]
        // Only index 0 gets the focus requester, so the first series can take focus; other cards
        // get null, and a click passes the whole episode list on.
        DownloadedSeriesCard(
            episodes,
            if (index == 0) firstSeriesFocusRequester else null,
            { onSeriesClick(episodes) }
        )
    }
}
