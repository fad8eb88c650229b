/*
 * A click handler for a catch-up program that passes the program, together with the selected
 * channel, to the callback. It does nothing while no channel is selected.
 */
package app.tvplus.streaming

internal class ProgramClick(
    private val selectedChannel: IptvChannel?,
    private val onProgramSelected: (IptvChannel, CatchupProgram) -> Unit,
    private val program: CatchupProgram,
) : () -> Unit {
    override fun invoke() {
        selectedChannel?.let { onProgramSelected(it, program) }
    }
}
