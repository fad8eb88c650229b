/*
 * Shows the EPG Compose content in an activity that applies the saved language through both its
 * base context and onCreate, locks landscape on mobile or tablet, and keeps the screen on.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class EpgActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so the wrapped context is already the base for later resource
        // lookups.
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)
        if (isMobileOrTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent(content = epgScreenContent)
    }
}
