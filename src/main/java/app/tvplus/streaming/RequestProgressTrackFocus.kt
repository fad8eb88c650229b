/*
 * Moves focus to the playback progress track through its FocusRequester.
 */
package app.tvplus.streaming

import androidx.compose.ui.focus.FocusRequester

fun requestProgressTrackFocus(progressTrackFocusRequester: FocusRequester) {
    progressTrackFocusRequester.requestFocus()
}
