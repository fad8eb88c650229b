/*
 * Renders one EPG program row of a lazy list by index, taking the program from items and handing
 * it to EpgProgramItem with the selected channel's stream icon.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EpgSectionItemContent(
    private val items: List<EpgListing>,
    private val uiState: IptvUiState,
    private val onProgramSelected: (EpgListing) -> Unit,
    private val isMobileOrTablet: Boolean,
    private val watchingNowProgram: EpgListing?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val program = items[index]
        // Compares with EpgListing equality, so a null watchingNowProgram marks no row as
        // watching.
        val isWatchingThis = watchingNowProgram == program
        // Null when no channel is selected, and the row then gets a null icon.
        val streamIcon = uiState.selectedChannel?.streamIcon

    EpgProgramItem(
        epgListing = program,
        streamIcon = streamIcon,
        onProgramSelected = onProgramSelected,
        isMobileOrTablet = isMobileOrTablet,
        isWatchingThis = isWatchingThis
    )
}
}
