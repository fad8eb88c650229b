package app.tvplus.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file shows part of the class CatchupActivityKt: the catch-up content screen, which
// keeps the selected category in view during search and lays out its three columns.
// Used here, declared in other parts:
//   private fun CatchupColumn(modifier: Modifier, title: String, content: @Composable () -> Unit)
//   private fun CatchupEmptyState(text: String, showRetry: Boolean = false, onRetry: (() -> Unit)? = null)
//   private fun CatchupCategoryItem(categories: List<IptvCategory>, state: CatchupUiState, onCategorySelected: (IptvCategory) -> Unit, idx: Int)
//   private fun CatchupChannelsPanel(query: String, state: CatchupUiState, isGlobalSearchActive: Boolean, sp: TextUnit, listPadding: Dp, itemSpacing: Dp, onChannelSelected: (IptvChannel) -> Unit)
//   private fun CatchupProgramsPanel(state: CatchupUiState, listPadding: Dp, itemSpacing: Dp, onProgramSelected: (IptvChannel, CatchupProgram) -> Unit, onRetry: () -> Unit)
@Suppress("ktlint:standard:function-naming")
@Composable
private fun CatchupContent(
    state: CatchupUiState,
    query: String,
    onCategorySelected: (IptvCategory) -> Unit,
    onChannelSelected: (IptvChannel) -> Unit,
    onRetry: () -> Unit,
    onProgramSelected: (IptvChannel, CatchupProgram) -> Unit,
) {
    // Trimming means a query of only spaces counts as no query, and "  ab " is measured as 2
    // characters.
    val trimmedQuery = query.trim()
    val hasQuery = trimmedQuery.isNotEmpty()
    // Global search needs at least 3 characters after trimming. A 1–2 character query sets
    // hasQuery but leaves this false.
    val isGlobalSearchActive = trimmedQuery.length >= 3

    val categoryListState = rememberLazyListState()

    // Phones and tablets share the compact sizes (9sp text, 12dp padding). Other devices get 10sp
    // and 16dp.
    val isCompact = isPhone() || isTablet()
    val textSizeBase = if (isCompact) 9 else 10
    val dimensBase = if (isCompact) 12 else 16
    val hPadding = dimensBase.dp
    val bPadding = dimensBase.dp
    val itemSpacing = if (isCompact) 6.dp else 8.dp
    val listPadding = if (isCompact) 6.dp else 4.dp
    val sp = textSizeBase.sp

    // Keep the selected category visible during a global search.
    LaunchedEffect(state.selectedCategory?.categoryId, isGlobalSearchActive, state.categories) {
        // The early return stops the list from jumping while the user browses without a global
        // search.
        if (!isGlobalSearchActive) return@LaunchedEffect
        val selectedId = state.selectedCategory?.categoryId ?: return@LaunchedEffect
        // The effect is keyed on the category list, so a changed list recomputes the index before
        // scrolling.
        val index = state.categories.indexOfFirst { it.categoryId == selectedId }
        // indexOfFirst returns -1 when the selected category is not in the current list, and no
        // scroll happens then.
        if (index >= 0) {
            categoryListState.animateScrollToItem(index)
        }
    }

    // The three column weights 0.24, 0.30 and 0.46 add up to 1.0, so the columns fill the row.
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(start = hPadding, top = 0.dp, end = hPadding, bottom = bPadding),
        horizontalArrangement = Arrangement.spacedBy(if (isCompact) 12.dp else 16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Left: categories
        CatchupColumn(
            title =
                stringResource(
                    R.string.catch_up_categories_count,
                    state.categories.size
                ),
            modifier = Modifier.weight(0.24f),
        ) {
            if (state.categories.isEmpty()) {
                CatchupEmptyState(
                    text = stringResource(R.string.catch_up_no_archived_categories),
                )
            } else {
                LazyColumn(
                    state = categoryListState,
                    contentPadding = PaddingValues(
                        start = 0.dp,
                        top = listPadding,
                        end = 0.dp,
                        bottom = listPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(itemSpacing)
                ) {
                    // Items are keyed by categoryId, so ids must be unique, because LazyColumn
                    // rejects duplicate keys.
                    items(
                        state.categories.size,
                        key = { idx -> state.categories[idx].categoryId }) { idx ->
                        CatchupCategoryItem(
                            categories = state.categories,
                            state = state,
                            onCategorySelected = onCategorySelected,
                            idx = idx
                        )
                    }
                }
            }
        }

        // Middle: channels
        CatchupColumn(
            title =
                if (hasQuery) {
                    // Any non-blank query, even one too short for global search, switches this
                    // title.
                    stringResource(R.string.catch_up_search_results)
                } else {
                    state.selectedCategory?.categoryName ?: stringResource(
                        R.string.common_channels
                    )
                },
            modifier = Modifier.weight(0.30f),
        ) {
            // The trimmed query is passed on, so the panel never sees surrounding spaces.
            CatchupChannelsPanel(trimmedQuery, state, isGlobalSearchActive, sp, listPadding, itemSpacing, onChannelSelected)
        }

        // Right: programs
        CatchupColumn(
            title = state.selectedChannel?.name ?: stringResource(R.string.catch_up_archived_programs),
            modifier = Modifier.weight(0.46f),
        ) {
            CatchupProgramsPanel(state, listPadding, itemSpacing, onProgramSelected, onRetry)
        }
    }
}
