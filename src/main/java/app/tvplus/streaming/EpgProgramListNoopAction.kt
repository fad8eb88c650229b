/*
 * Zero-argument callback that does nothing when invoked.
 */
package app.tvplus.streaming

internal object EpgProgramListNoopAction : Function0<Unit> {
  override fun invoke() = Unit
}
