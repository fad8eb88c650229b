/*
 * Returns true for key-down Up, Left or Right events in the program details dialog; it holds no
 * state, so one shared object serves every use.
 */
package app.tvplus.streaming

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal object EpgProgramDetailsNavigationKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
    // Down, other keys, and every key-up event return false.
    return event.type == KeyEventType.KeyDown &&
        when (event.key) {
            // Prevent Up, Left, or Right navigation inside program details dialog.
            Key.DirectionUp, Key.DirectionLeft, Key.DirectionRight -> true
            else -> false
        }
    }
}
