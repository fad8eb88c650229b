/*
 * Process-wide foreground flag; volatile, so other threads see each write.
 */
package app.tvplus.streaming

object AppVisibilityState {
    @Volatile
    var isForeground: Boolean = true
}
