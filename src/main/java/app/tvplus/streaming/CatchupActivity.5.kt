package app.tvplus.streaming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Channel column of the catch-up screen. A blank query shows the channels of the current
 * category; an active search filters all channels by name, ignoring case.
 */
@Composable
private fun CatchupChannelList(
    searchQuery: String,
    state: CatchupUiState,
    searchActive: Boolean,
    resultsFontSize: TextUnit,
    listVerticalPadding: Dp,
    itemSpacing: Dp,
    onChannelSelected: (IptvChannel) -> Unit,
) {
    // A search runs over allChannels, not just the current category. A short query yields an empty
    // list, but the hint below handles that case before the empty check.
    val channels: List<IptvChannel> = when {
        searchQuery.isBlank() -> state.channels
        searchActive -> state.allChannels.filter { it.name.contains(searchQuery, ignoreCase = true) }
        else -> emptyList()
    }

    when {
        // A query is typed but is still too short to search
        searchQuery.isNotBlank() && !searchActive -> {
            // The 3 only fills the hint's placeholder and is not compared against searchActive
            // here.
            CatchupEmptyState(stringResource(R.string.catch_up_search_min_chars_hint, 3))
        }
        // A blank query means the category itself has no channels; otherwise nothing matched the
        // search.
        channels.isEmpty() -> {
            CatchupEmptyState(
                if (searchQuery.isBlank()) {
                    stringResource(R.string.catch_up_select_category_with_archive)
                } else {
                    stringResource(R.string.catch_up_no_channels_found)
                }
            )
        }
        else -> {
            Column(modifier = Modifier.fillMaxSize()) {
                // The result count appears only for searches, not when browsing a category.
                if (searchQuery.isNotBlank() && searchActive) {
                    Text(
                        text = stringResource(R.string.catch_up_global_search_results, channels.size),
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = Color.White.copy(alpha = 0.75f),
                        fontSize = resultsFontSize,
                    )
                }
                LazyColumn(
                    contentPadding = PaddingValues(top = listVerticalPadding, bottom = listVerticalPadding),
                    verticalArrangement = Arrangement.spacedBy(itemSpacing),
                ) {
                    // Each streamId must be unique in the list; LazyColumn throws at runtime on
                    // duplicate keys.
                    items(channels, key = { it.streamId }) { channel ->
                        CatchupChannelItem(
                            channel = channel,
                            selected = channel.streamId == state.selectedChannel?.streamId,
                            onClick = { onChannelSelected(channel) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Program column of the catch-up screen: loading state, archived programs of the selected
 * channel, an error with retry, or a hint to pick a channel.
 */
@Composable
private fun CatchupProgramList(
    state: CatchupUiState,
    listVerticalPadding: Dp,
    itemSpacing: Dp,
    onProgramClick: (IptvChannel?, CatchupProgram) -> Unit,
    onRetry: () -> Unit,
) {
    // Order matters: loading hides any stale programs, and an error shows only when no programs
    // are listed.
    when {
        state.isProgramsLoading -> {
            CatchupEmptyState(stringResource(R.string.catch_up_loading_archived_programs))
        }
        state.programs.isNotEmpty() -> {
            // Read once so every item reports the channel these programs were loaded for, which
            // may be null.
            val selectedChannel = state.selectedChannel
            // Two programs with the same start, stop and title would give a duplicate key, which
            // LazyColumn rejects at runtime.
            LazyColumn(
                contentPadding = PaddingValues(top = listVerticalPadding, bottom = listVerticalPadding),
                verticalArrangement = Arrangement.spacedBy(itemSpacing),
            ) {
                // Programs have no id of their own, so the key is built from their time range and title
                items(
                    state.programs,
                    key = { "${it.startTimestamp}_${it.stopTimestamp}_${it.title}" },
                ) { program ->
                    CatchupProgramItem(
                        program = program,
                        onClick = { onProgramClick(selectedChannel, program) },
                    )
                }
            }
        }
        state.error != null -> {
            CatchupEmptyState(state.error, true, onRetry)
        }
        else -> {
            CatchupEmptyState(stringResource(R.string.catch_up_select_channel_for_programs))
        }
    }
}
