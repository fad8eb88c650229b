/*
 * Handles Escape by calling onDismiss and returning true, which consumes the event, while other
 * keys return false. Both key-down and key-up match, so one press calls onDismiss twice.
 */
package app.tvplus.streaming

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class CategorySettingsModalEscapeKeyHandler(
    private val onDismiss: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return if (keyEvent.key == Key.Escape && (keyEvent.type == KeyEventType.KeyUp || keyEvent.type == KeyEventType.KeyDown)) {
            onDismiss()
            true
        } else false
    }
}
