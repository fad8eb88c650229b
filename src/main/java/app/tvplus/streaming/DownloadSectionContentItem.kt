/*
 * Renders the downloaded movie card at a grid index, reading the entry from the list captured at
 * construction.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

class DownloadSectionContentItem(
    private val items: List<DownloadedMovieEntry>,
    private val firstMovieFocusRequester: FocusRequester,
    private val onMovieClick: (DownloadedMovieEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index]
        // Only the card at index 0 gets the focus requester, so focus can be moved to the first
        // movie; every other card receives null.
        DownloadedMovieCard(
            entry,
            if (index == 0) firstMovieFocusRequester else null,
            { onMovieClick(entry) }
        )
    }
}
