package app.tvplus.streaming

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Label of the button that confirms the chosen language. */
internal val languageContinueButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.language_picker_continue))
}
