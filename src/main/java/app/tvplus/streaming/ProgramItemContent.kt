package app.tvplus.streaming

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember

internal class ProgramItemContent(
    private val items: List<Any?>,
    private val selectedChannel: IptvChannel?,
    private val onProgramSelected: (IptvChannel, CatchupProgram) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        with(lazyItemScope) {
            // Throws ClassCastException if the list holds anything other than CatchupProgram.
            val program = items[index] as CatchupProgram
            CatchupProgramItem(
                    program = program,
                    onClick = remember(selectedChannel, onProgramSelected, program) { ProgramClick(selectedChannel, onProgramSelected, program) },
            )
        }
    }
}
