/*
 * Draws one tile of the series grid: a clickable TV Surface holding a 2:3 poster loaded by Coil,
 * corner marks for recently played and favourite, and the series name below. The caller passes
 * both flags and the click action, so the tile keeps no state of its own, and Badge draws each
 * mark the same way.
 */
package app.tvplus.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage

/**
 * A poster of the series grid with its name; a star marks a favourite and a play sign a series
 * played recently.
 */
@Composable
fun SeriesItem(
    series: Series,
    isFavorite: Boolean,
    isRecentlyPlayed: Boolean,
    onClick: () -> Unit
) {
    // The TV Surface gives the focus and press handling a remote needs, and its three container
    // colours follow the tile's idle, focused and pressed states.
    Surface(
        onClick = onClick,
        modifier = Modifier.padding(6.dp),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color(0xFF263238),
            focusedContainerColor = Color(0xFF64B5F6),
            pressedContainerColor = Color(0xFF0D47A1)
        )
    ) {
        Column {
            // The Box fixes the poster area at width to height 2:3, so a box 120dp wide is 180dp
            // tall, and lets the badge row overlay the image.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f)) {
                // The logo drawable shows while loading, after a load error and when the model is
                // null, and Crop fills the 2:3 box without empty bands.
                AsyncImage(
                    model = series.streamIcon,
                    contentDescription = series.name,
                    modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
                    placeholder = painterResource(R.drawable.logo),
                    error = painterResource(R.drawable.logo),
                    fallback = painterResource(R.drawable.logo),
                    contentScale = ContentScale.Crop
                )
                Row(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                    // The play sign is added before the star, so with both flags set the star sits
                    // at the far right.
                    if (isRecentlyPlayed) Badge("▶")
                    if (isFavorite) Badge("★")
                }
            }
            Text(
                text = series.name,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(6.dp)
            )
        }
    }
}

@Composable
private fun Badge(sign: String) {
    Text(
        text = sign,
        color = Color(0xFFFFD54F),
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 2.dp).background(Color(0xCC000000)).padding(horizontal = 4.dp)
    )
}
