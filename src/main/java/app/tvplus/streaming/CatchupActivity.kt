package app.tvplus.streaming

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Activité de lecture replay (catch-up TV).
 *
 * Reçoit via Intent :
 * - "replay_url"    : URL de lecture (requis)
 * - "channel_name"  : nom de la chaîne
 * - "stream_name"   : titre de l'émission
 */
class CatchupActivity : ComponentActivity() {

    /**
     * Wrapping the base context localizes resources before onCreate and before any inflation.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Also updates app-wide locales and application context resources, which the wrapped base
        // context alone does not cover.
        AppLanguageStore.applySavedLanguage(this)

        // Paysage sur téléphone/tablette
        if (isMobileOrTablet(this)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Empêcher l'extinction de l'écran pendant la lecture
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            val activity = LocalContext.current as Activity

            // Missing extras become empty strings; only a blank replay URL is fatal.
            val replayUrl = activity.intent.getStringExtra("replay_url") ?: ""
            val channelName = activity.intent.getStringExtra("channel_name") ?: ""
            val streamName = activity.intent.getStringExtra("stream_name") ?: ""

            // Finishes without content; the return keeps ChannelsScreen from being composed with
            // no URL.
            if (replayUrl.isBlank()) {
                activity.finish()
                return@setContent
            }

            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFF63B3ED),
                    onPrimary = Color.Black,
                    background = Color(0xFF0F172A),
                    surface = Color(0xFF1E293B),
                    onSurface = Color.White,
                    onSurfaceVariant = Color(0xFF94A3B8)
                )
            ) {
                // Nothing is fetched in replay mode, so content is marked as loaded from the
                // start.
                ChannelsScreen(
                    replayUrl = replayUrl,
                    onCloseReplay = { activity.finish() },   // bouton ← ferme l'activité
                    replayChannelName = channelName,
                    replayStreamName = streamName,
                    // Listes vides en mode replay
                    externalStreams = emptyList(),
                    externalCatchupStreams = emptyList(),
                    externalMoviesStreams = emptyList(),
                    externalSeriesStreams = emptyList(),
                    categories = emptyList(),
                    isContentLoaded = true,
                )
            }
        }
    }
}
