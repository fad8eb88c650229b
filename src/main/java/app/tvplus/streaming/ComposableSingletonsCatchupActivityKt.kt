/*
 * Builds the catchup screen's content as a chain of stored composable lambdas, each handing the
 * next inner one to its wrapper. The order is light theme, then language, then device type, then a
 * full-screen rectangular surface that hosts CatchupScreen. Keeping the lambdas as object fields
 * means the same instances are reused on every composition. The outermost lambda is
 * catchupThemedContent.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Surface

import app.tvplus.streaming.ui.theme.TVplusTheme

object ComposableSingletonsCatchupActivityKt {
  /**
   * The BoxScope receiver lets this be passed directly as the Surface's content, so CatchupScreen
   * is laid out inside the Surface's box.
   */
  val catchupSurfaceContent: @Composable() BoxScope.() -> Unit = @Composable { CatchupScreen() }
  /**
   * Uses the same container color as the download surface; change both together so the
   * screens match.
   */
  val catchupSurface: @Composable() () -> Unit = @Composable {
    Surface(
      modifier = Modifier.fillMaxSize(),
      shape = RectangleShape,
      colors = SurfaceDefaults.colors( containerColor = Color(0xFF0A0A2A)),
      content = catchupSurfaceContent
    )
  }
  /**
   * Hands the surface to ProvideDeviceType as its content; the language wrapper below encloses
   * this in turn.
   */
  val catchupDeviceTypeContent: @Composable() () -> Unit = @Composable { ProvideDeviceType(catchupSurface) }
  /**
   * One level further out than the device-type provider, so the language is provided before the
   * device type is.
   */
  val catchupLanguageContent: @Composable() () -> Unit = @Composable { ProvideAppLanguage(catchupDeviceTypeContent) }
  /**
   * Outermost wrapper, always in light theme. The theme encloses the language provider, which
   * encloses the device-type provider, which encloses the full-screen surface, so CatchupScreen
   * sees all three.
   */
  val catchupThemedContent: @Composable() () -> Unit = @Composable {
    TVplusTheme(
      darkTheme = false,
      content = catchupLanguageContent
    )
  }
}
