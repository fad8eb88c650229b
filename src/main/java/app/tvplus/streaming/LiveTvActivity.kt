/*
 * Hosts the Compose live TV screen, applying the saved app language to the base context and again
 * on create, forcing landscape on phones and tablets, and keeping the display awake.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.media3.common.util.UnstableApi

class LiveTvActivity : ComponentActivity() {
    /**
     * Wrapping the context here, before onCreate, lets resources resolve in the saved language
     * from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguageStore.wrapContextWithSavedLanguage(newBase))
    }


    @OptIn(ExperimentalSharedTransitionApi::class)
    @androidx.annotation.OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLanguageStore.applySavedLanguage(this)
        // Only devices that isMobileOrTablet accepts are locked to landscape; others keep their
        // default orientation.
        if (isMobileOrTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Prevents the display from timing out while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent(content = ComposableSingletonsLiveTvActivityKt.themedApp)

    }

}
