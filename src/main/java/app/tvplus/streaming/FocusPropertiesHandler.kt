package app.tvplus.streaming

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * Focus properties of an episode card: moving right from the card reaches its save button.
 */
internal class FocusPropertiesHandler(
    private val saveButtonFocusRequester: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.right = saveButtonFocusRequester
    }
}
