/*
 * Holds the download screen's wrapper chain and the small fixed pieces of the Downloads UI as
 * composable lambdas in one object. The chain mirrors the catchup one: light theme, language,
 * device type, then a full-screen surface hosting DownloadScreen. The back-to-seasons label and
 * the two delete icons are BoxScope lambdas that DownloadsScreen passes straight as Surface
 * content in its season and episode views. Their look and their accessibility labels are therefore
 * changed here, not in those views.
 */
package app.tvplus.streaming

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults

import app.tvplus.streaming.ui.theme.TVplusTheme

object ComposableSingletonsDownloadActivityKt {
  /**
   * The BoxScope receiver matches the Surface content parameter, so no adapter lambda is needed.
   */
  val downloadSurfaceContent: @Composable() BoxScope.() -> Unit = @Composable { DownloadScreen() }
  /**
   * The container color matches the catchup surface; keep the two in step.
   */
  val downloadSurface: @Composable() () -> Unit = @Composable {
    Surface(
      modifier = Modifier.fillMaxSize(),
      shape = RectangleShape,
      colors = SurfaceDefaults.colors( containerColor = Color(0xFF0A0A2A)),
      content = downloadSurfaceContent
    )
  }
  /**
   * Passes the surface as content to ProvideDeviceType; downloadLanguageContent wraps this next.
   */
  val downloadDeviceTypeContent: @Composable() () -> Unit = @Composable { ProvideDeviceType(downloadSurface) }
  val downloadLanguageContent: @Composable() () -> Unit = @Composable { ProvideAppLanguage(downloadDeviceTypeContent) }
  /**
   * Same nesting as the catchup screen: light theme, then language, then device type, then the
   * surface that hosts DownloadScreen.
   */
  val downloadThemedContent: @Composable() () -> Unit = @Composable {
    TVplusTheme(
      darkTheme = false,
      content = downloadLanguageContent
    )
  }
  /**
   * Label for the surface that leaves the episode list and returns to the season list;
   * DownloadsScreen supplies the click handler.
   */
  val backToSeasonsContent: @Composable() BoxScope.() -> Unit = @Composable {
    // The padding sits on the text itself, so it sets the size of the clickable Surface around it.
    Text(
      text = stringResource(R.string.downloads_back_to_seasons),
      modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
      color = Color.White,
      fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold
    )
  }
  /**
   * Differs from the episode icon only in contentDescription, which screen readers announce, so
   * keep the two labels distinct.
   */
  val deleteSeasonContent: @Composable() BoxScope.() -> Unit = @Composable {
    // A 20dp icon with 6dp padding on each side, the same footprint as the episode delete icon, so
    // both kinds of row get the same size of delete control.
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = stringResource(R.string.downloads_delete_season_cd),
      modifier = Modifier.padding(6.dp).size(20.dp),
      tint = Color.White.copy( alpha = 0.85f )
    )
  }
  /**
   * A 20dp icon with 6dp padding on each side fills a 32dp square, tinted white at 85% opacity.
   */
  val deleteEpisodeContent: @Composable() BoxScope.() -> Unit = @Composable {
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = stringResource(R.string.downloads_delete_episode_cd),
      modifier = Modifier.padding(6.dp).size(20.dp),
      tint = Color.White.copy( alpha = 0.85f )
    )
  }
}
