package app.tvplus.streaming

import androidx.compose.runtime.MutableState

/** Sets a screen's search text (the EPG guide's and the catch-up browser's). */
internal fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}
