/*
 * Draws the background drawable cropped to fill the area at 0.8 alpha, then darkens it with a
 * black scrim whose opacity is overlayAlpha.
 */
package app.tvplus.streaming

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun AppBackground(
    modifier: Modifier = Modifier,
    overlayAlpha: Float = 0.2f
) {
    // Children are stacked in declaration order, so the scrim drawn second lies over the image.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.8f
        )

        // overlayAlpha is clamped to 0..1, so 1.5 gives an opaque black layer and -0.3 leaves the
        // image undimmed.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = overlayAlpha.coerceIn(0f, 1f)))
        )
    }
}
