/*
 * Wraps the app content in a full-screen box and, on TV devices only, draws a banner in the
 * top-end corner for the latest foreground push notification collected from
 * ForegroundNotificationState. The collected title, message and optional image URL are held in
 * composable state. Dismissing the banner clears that state until the next notification arrives.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TvNotificationOverlay(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Holds the title, message and nullable image URL; null means no banner is shown.
    var pendingNotification by remember { mutableStateOf<Triple<String, String, String?>?>(null) }

    LaunchedEffect(Unit) {
        // Each emission overwrites the pending value, so a newer notification replaces a banner
        // that is still showing instead of queuing behind it.
        ForegroundNotificationState.notification.collect { data ->
            pendingNotification = Triple(data.title, data.message, data.imageUrl)
        }
    }

    Box(modifier.fillMaxSize()) {
        // Drawn first so the banner, composed later in the same Box, appears on top of it.
        content()
        if (isTv()) {
            pendingNotification?.let { (title, message, imageUrl) ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 16.dp, end = 16.dp),
                    contentAlignment = Alignment.TopEnd,
                ) {
                    TvNotificationBanner(
                        title = title,
                        message = message,
                        imageUrl = imageUrl,
                        onDismiss = { pendingNotification = null },
                    )
                }
            }
        }
    }
}
