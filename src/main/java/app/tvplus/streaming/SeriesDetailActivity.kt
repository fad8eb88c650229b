/*
 * Opens the detail screen for one series from an Intent. The saved language wraps the base context
 * and is applied again in onCreate. When isMobileOrTablet returns true the screen is locked to
 * landscape, and it is kept on. A Series is rebuilt from the extras and handed, with an HTTP
 * client and favorite persistence, to the view model factory behind SeriesDetailScreen. If no
 * valid Series can be rebuilt, the activity logs the problem and finishes before any content is
 * set.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.tvplus.streaming.ui.theme.TVplusTheme

class SeriesDetailActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)

        if (isMobileOrTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val initialSeries = extractInitialSeries(intent)
        // The check comes before setContent, so the Compose tree never runs without a series.
        if (initialSeries == null) {
            Log.e(TAG, "Missing or invalid series payload in intent extras")
            finish()
            return
        }

        setContent {
            TVplusTheme {
                ProvideAppLanguage {
                    val context = LocalContext.current
                    val appContext = context.applicationContext
                    // remember keeps one client, persistence and factory across recompositions
                    // instead of rebuilding them on every pass.
                    val httpClient = remember { NetworkModule.provideHttpClient() }
                    // Persistence receives the application context rather than the activity
                    // itself.
                    val persistence = remember { FavoritePersistence(appContext) }
                    val factory = remember {
                        SeriesDetailViewModelFactory(
                            httpClient,
                            initialSeries,
                            persistence
                        )
                    }
                    ProvideDeviceType {
                        SeriesDetailScreen(factory)
                    }
                }
            }
        }
    }

    /**
     * The full JSON payload wins when it parses. A missing, blank or unparsable payload falls
     * through to the compact extras.
     */
    private fun extractInitialSeries(intent: Intent): Series? {
        val legacyPayload = intent.getStringExtra(EXTRA_SERIES_JSON)
        if (!legacyPayload.isNullOrBlank()) {
            val parsed = runCatching {
                JsonParser.decodeFromString(Series.serializer(), legacyPayload)
            }.onFailure { throwable ->
                Log.e(TAG, "Failed to parse legacy series JSON payload", throwable)
            }.getOrNull()

            if (parsed != null) {
                return parsed
            }
        }

        // Fall back to the compact extras when no usable JSON payload was sent
        val seriesId = when (val seriesIdValue = intent.extras?.get(EXTRA_SERIES_ID)) {
            is Int -> seriesIdValue
            is Long -> seriesIdValue.toInt()
            is String -> seriesIdValue.toIntOrNull() ?: -1
            else -> -1
        }
        val seriesName = intent.getStringExtra(EXTRA_SERIES_NAME).orEmpty().trim()
        // Ids of zero or below are rejected, including the -1 given to unknown types and
        // unparsable strings, as are names that are blank after trimming. For example, id "12"
        // with name "  " returns null.
        if (seriesId <= 0 || seriesName.isEmpty()) {
            Log.e(
                TAG,
                "Invalid compact extras: seriesId=$seriesId, seriesNameEmpty=${seriesName.isEmpty()}"
            )
            return null
        }

        // Cover and category id are optional and passed through as given, possibly null.
        return Series(
            seriesId,
            seriesName,
            intent.getStringExtra(EXTRA_SERIES_COVER),
            intent.getStringExtra(EXTRA_SERIES_CATEGORY_ID)
        )
    }

    companion object {
        /**
         * These keys are public so that callers can build intents this method reads.
         */
        const val EXTRA_SERIES_JSON = "series_json"
        const val EXTRA_SERIES_ID = "series_id"
        const val EXTRA_SERIES_NAME = "series_name"
        const val EXTRA_SERIES_COVER = "series_cover"
        const val EXTRA_SERIES_CATEGORY_ID = "series_category_id"
        private const val TAG = "SeriesDetailActivity"
    }
}
