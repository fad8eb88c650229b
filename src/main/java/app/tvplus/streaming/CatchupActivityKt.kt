package app.tvplus.streaming

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Critical error screen: a full-size centred column that shows a message and
// a button which closes the activity.
@Composable
private fun CatchupCriticalErrorScreen(message: String) {
    val activity = LocalActivity.current
    // Phones and tablets both count as compact and get the smaller sizes. Every other device gets
    // the larger set, for example a 20sp title instead of 24sp.
    val isCompact = isPhone() || isTablet()
    val titleSize = if (isCompact) 20.sp else 24.sp
    val bodySize = if (isCompact) 14.sp else 16.sp
    val horizontalPaddingDp = if (isCompact) 24.dp else 32.dp
    val spacerSmall = if (isCompact) 12.dp else 16.dp
    val spacerMedium = if (isCompact) 20.dp else 24.dp

    // The box fills the screen and centres the column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A2A)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.common_critical_error),
                color = Color.Red,
                fontSize = titleSize,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(spacerSmall))
            // The horizontal padding keeps long messages away from the screen edges, and they wrap
            // centred.
            Text(
                text = message,
                color = Color.White,
                fontSize = bodySize,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = horizontalPaddingDp)
            )
            Spacer(modifier = Modifier.height(spacerMedium))
            // Keyed on the activity, so the same lambda is reused across recompositions until the
            // activity changes. When there is no activity, the click does nothing.
            val onClickExit: () -> Unit = remember(activity) { { activity?.finish() } }
            Button(
                onClick = onClickExit,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
            ) {
                Text(
                    text = stringResource(R.string.common_exit_app),
                    color = Color.White,
                    fontSize = if (isCompact) 12.sp else 14.sp
                )
            }
        }
    }
}
