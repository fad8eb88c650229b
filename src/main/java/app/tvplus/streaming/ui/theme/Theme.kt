/*
 * Defines the app's Material 3 colour schemes and the wrapper that picks one. Both schemes share
 * the primary and secondary colours, but only the dark one sets background, surface and their
 * on-colours, so the light one uses Material defaults there.
 */
package app.tvplus.streaming.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColors = darkColorScheme(
    primary = Color(0xFF1E88E5),
    secondary = Color(0xFFFF8C1A),
    background = Color(0xFF0A0A2A),
    surface = Color(0xFF0A0A2A),
    onBackground = Color.White,
    onSurface = Color.White,
)

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E88E5),
    secondary = Color(0xFFFF8C1A),
)

/** The app's one theme: dark by default, as its screens are drawn on dark backgrounds. */
@Composable
fun TVplusTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
