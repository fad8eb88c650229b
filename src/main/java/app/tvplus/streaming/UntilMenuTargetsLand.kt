package app.tvplus.streaming

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

// TEMPORARY, for branch h/entry only: the main menu's targets while their own files are still on
// pom.xml's exclusion list. Delete each line when its real file compiles, and this file with the last.
class LiveTvActivity : ComponentActivity()
class MoviesActivity : ComponentActivity()
class SeriesActivity : ComponentActivity()
class EpgActivity : ComponentActivity()
class DownloadActivity : ComponentActivity()
object ComposableSingletonsCatchupActivityKt { val catchupThemedContent: @Composable () -> Unit = {} }
