/*
 * Builds the full-screen program guide tab as a composable lambda that nests EpgScreen inside the
 * theme, ProvideAppLanguage, ProvideDeviceType and a dark rectangular Surface.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import app.tvplus.streaming.ui.theme.TVplusTheme

/** Полноэкранный шаблон вкладки «Программа передач». */
internal val epgScreenContent: @Composable () -> Unit = {
    TVplusTheme {
        // EpgScreen is composed inside all three wrappers, with the theme outermost.
        ProvideAppLanguage {
            ProvideDeviceType {
                // The explicit containerColor replaces the default surface color, and
                // RectangleShape keeps square corners.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RectangleShape,
                    colors = SurfaceDefaults.colors(containerColor = Color(0xFF0A0A2A)),
                ) {
                    EpgScreen()
                }
            }
        }
    }
}
