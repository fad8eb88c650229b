/*
 * Draws the floating card of a pushed notification: an optional square image, a bold title over
 * the message, and a close button that calls onDismiss. The caller decides where the card sits and
 * what dismissing does; the banner holds no state.
 */
package app.tvplus.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The in-app banner of an admin notification: its image (when it has one), title and message. */
@Composable
fun TvNotificationBanner(
    title: String,
    message: String,
    imageUrl: String?,
    onDismiss: () -> Unit,
) {
    // Width is capped at 420dp so a long message wraps instead of spanning the screen, and the
    // rounded background is drawn before the inner padding so the padding sits inside it.
    Row(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .background(Color(0xF0202040), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or blank URL skips both the image and its spacer, so the text starts at the
        // card's edge.
        if (!imageUrl.isNullOrBlank()) {
            AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.size(56.dp))
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text whatever width the image and close button leave, so the button
        // is never pushed out.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(message, color = Color(0xFFD0D0E8), fontSize = 14.sp)
        }
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.common_close), color = Color.White)
        }
    }
}
