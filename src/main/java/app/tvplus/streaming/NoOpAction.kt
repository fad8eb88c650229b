/*
 * Zero-argument action that does nothing when it is invoked.
 */
package app.tvplus.streaming

object NoOpAction : Function0<Unit> {
    override fun invoke() {}
}
