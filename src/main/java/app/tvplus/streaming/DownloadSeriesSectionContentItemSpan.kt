/*
 * Turns a span function over scope, index and a series' episode list into the two-argument form
 * lazy grids expect.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class DownloadSeriesSectionContentItemSpan(
    private val span: (LazyGridItemSpanScope, Int, List<DownloadedSeriesEpisodeEntry>) -> GridItemSpan,
    private val items: List<List<DownloadedSeriesEpisodeEntry>>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An out-of-range index throws from the list lookup before the span function is called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
