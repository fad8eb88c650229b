package app.tvplus.streaming

import android.app.NotificationChannel
import android.view.WindowManager

/** Calls to APIs newer than the app's minimum SDK, kept apart from the code that checks the level. */
object MainActivityApiCalls {
    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level first.
     */
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, mode: Int) {
        layoutParams.layoutInDisplayCutoutMode = mode
    }
}
