/*
 * Turns a span function over scope, index and movie entry into the two-argument form lazy grids
 * expect, looking the entry up by index.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class DownloadSectionContentItemSpan(
    private val span: (LazyGridItemSpanScope, Int, DownloadedMovieEntry) -> GridItemSpan,
    private val items: List<DownloadedMovieEntry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws before the span function runs.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
