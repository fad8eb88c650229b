/*
 * Shows the series screen in Compose with the saved app language applied, landscape orientation on
 * phones and tablets, and the screen kept on.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class SeriesActivity : ComponentActivity() {
    /**
     * The base context is replaced before the activity attaches, so resources resolve through the
     * wrapped context from creation onward.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)
        if (isMobileOrTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { SeriesScreen() }
    }
}
