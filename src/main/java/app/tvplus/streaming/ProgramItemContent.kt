/*
 * Renders the catch-up program row at a list index and gives it a remembered click handler bound
 * to the program and the selected channel.
 */
package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ProgramItemContent(
    private val items: List<Any?>,
    private val selectedChannel: IptvChannel?,
    private val onProgramSelected: (IptvChannel, CatchupProgram) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        with(lazyItemScope) {
            // The cast is unchecked, so every entry of items must be a CatchupProgram or this
            // throws ClassCastException.
            val program = items[index] as CatchupProgram
            // Because the selected channel is one of the remember keys, the handler is rebuilt
            // when the selection changes.
            CatchupProgramItem(
                    program = program,
                    onClick = remember(selectedChannel, onProgramSelected, program) { ProgramClick(selectedChannel, onProgramSelected, program) },
            )
        }
    }
}
