/*
 * Sends focus to the close button through its FocusRequester whenever this suspend callable object
 * is invoked.
 */
package app.tvplus.streaming

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class EpgProgramDetailsFocusRequest(
    private val closeButtonFocusRequester: FocusRequester,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        closeButtonFocusRequester.requestFocus()
    }
}
