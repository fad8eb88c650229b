package app.tvplus.streaming

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps an index in the series grid to the span of the item at that index.
 */
class SeriesMainContentSpanLambda(
    private val span: (LazyGridItemSpanScope, Series) -> GridItemSpan,
    private val items: List<Series>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Passes the grid's span scope through, so span can use values such as maxLineSpan.
        return span(scope, items[index])
    }
}
