package app.tvplus.streaming

import android.app.NotificationChannel
import android.view.WindowManager

object MainActivityKtExternalSyntheticApiModelOutline0 {
    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level first.
     */
    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(layoutParams: WindowManager.LayoutParams, mode: Int) {
        layoutParams.layoutInDisplayCutoutMode = mode
    }
}
