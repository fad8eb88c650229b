/*
 * Classifies the running device as TV, tablet or phone, and builds a DeviceConfig snapshot of its
 * screen. The TV checks run first: UI mode, television or leanback system features, or a large
 * screen without touch. Otherwise the smallest screen width in dp is compared against two
 * breakpoints. getDeviceConfig combines raw display metrics with the same two checks.
 */
package app.tvplus.streaming

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object DeviceDetector {

    private const val PHONE_TABLET_BREAKPOINT_DP = 600
    private const val TABLET_TV_BREAKPOINT_DP = 840

    fun detectDeviceType(context: Activity): DeviceType {
        return detectDeviceType(context, context.resources.configuration)
    }

    /**
     * When configuration is null, the context's current resources configuration is used, and the
     * TV check always runs before any width comparison.
     */
    fun detectDeviceType(context: Context, configuration: Configuration? = null): DeviceType {
        if (isTelevision(context, configuration)) {
            return DeviceType.TV
        }

        val currentConfig = configuration ?: context.resources.configuration
        // A smallestScreenWidthDp of 0 or less falls back to the smaller of width and height in dp
        // from display metrics. For example, 1080x2340 px at density 2.625 gives min(411, 891) =
        // 411.
        val smallestWidthDp = currentConfig.smallestScreenWidthDp.takeIf { it > 0 }
            ?: run {
                val widthPx = context.resources.displayMetrics.widthPixels.toFloat()
                val heightPx = context.resources.displayMetrics.heightPixels.toFloat()
                val density = context.resources.displayMetrics.density
                minOf(
                    (widthPx / density).toInt(),
                    (heightPx / density).toInt()
                )
            }

        // Widths below 600 dp give PHONE, 600 to 839 dp give TABLET, and 840 dp or more give TV
        // even when every TV check failed.
        return when {
            smallestWidthDp >= TABLET_TV_BREAKPOINT_DP -> DeviceType.TV
            smallestWidthDp >= PHONE_TABLET_BREAKPOINT_DP -> DeviceType.TABLET
            else -> DeviceType.PHONE
        }
    }

    private fun isTelevision(context: Context, configuration: Configuration? = null): Boolean {
        val modeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTvMode = modeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

        val packageManager = context.packageManager
        val hasTelevisionFeature = packageManager.hasSystemFeature("android.hardware.type.television")
        val hasLeanbackLauncher = packageManager.hasSystemFeature("android.software.leanback")
        val hasTouchScreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

        val currentConfig = configuration ?: context.resources.configuration
        // A configuration reporting 0 for smallest width never satisfies this test, whatever the
        // touch feature says.
        val largeScreenWithoutTouch = !hasTouchScreen && currentConfig.smallestScreenWidthDp >= 720

        return isTvMode || hasTelevisionFeature || hasLeanbackLauncher || largeScreenWithoutTouch
    }

    fun getDeviceConfig(context: Activity, configuration: Configuration): DeviceConfig {
        val widthPx = context.resources.displayMetrics.widthPixels.toFloat()
        val heightPx = context.resources.displayMetrics.heightPixels.toFloat()
        val density = context.resources.displayMetrics.density
        val screenWidthDp = (widthPx / density).toInt()
        val screenHeightDp = (heightPx / density).toInt()
        // Width and height come from the current display metrics, so the dp values and aspect
        // ratio follow the orientation the display has now.
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val isTv = isTelevision(context, configuration)
        // isTv is computed from the passed configuration, while the device type is computed from
        // the activity's own resources configuration.
        val deviceType = detectDeviceType(context)

        // aspectRatio is pixel width over pixel height, so 2340x1080 gives about 2.17 and the
        // portrait 1080x2340 gives about 0.46.
        return DeviceConfig(
            deviceType = deviceType,
            screenWidthDp = screenWidthDp,
            screenHeightDp = screenHeightDp,
            isLandscape = isLandscape,
            isTv = isTv,
            aspectRatio = widthPx / heightPx
        )
    }
}

/** Phones and tablets (touch devices) as opposed to TVs. */
fun isMobileOrTablet(context: Context): Boolean = DeviceDetector.detectDeviceType(context) != DeviceType.TV
