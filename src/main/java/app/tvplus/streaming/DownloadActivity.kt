/*
 * Shows the Downloads screen in its own activity. The base context is wrapped with the saved
 * language, onCreate applies that language again, locks landscape on mobile and tablet, keeps the
 * screen on, and composes DownloadsScreen with a DownloadManager from Koin.
 */
package app.tvplus.streaming

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.koin.compose.koinInject

class DownloadActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so resources resolve in the saved language from
        // the start.
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        AppLanguageStore.applySavedLanguage(this)

        // Force landscape on mobile and tablet
        if (isMobileOrTablet(this)) {
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContent {
            DownloadActivityContent()
        }
    }
}

/** The same Downloads screen, as ComposableSingletonsDownloadActivityKt names it. */
@Composable
fun DownloadScreen() = DownloadActivityContent()

@Composable
private fun DownloadActivityContent(
    downloadManager: DownloadManager = koinInject()
) {
    // LocalActivity.current can be null, so back only finishes when an activity is present.
    val activity = LocalActivity.current
    MaterialTheme {
        DownloadsScreen(
            downloadManager = downloadManager,
            onBack = { activity?.finish() }
        )
    }
}
