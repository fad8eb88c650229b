package app.tvplus.streaming

import android.app.Activity
import android.content.res.Configuration
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

/**
 * Reordering constants changes their ordinal values and compareTo ordering.
 */
enum class DeviceType {
    PHONE,
    TABLET,
    TV
}

/**
 * Composition Locals for device type information
 */
val LocalDeviceType = compositionLocalOf { DeviceType.TV }

/**
 * Provider for device type information
 */
@Composable
fun ProvideDeviceType(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current

    // Use the activity from Compose if available, otherwise try to find it
    val activity = LocalActivity.current ?: (context as? Activity) ?: context.findHostActivity()

    // Keyed on activity and configuration, so the type is detected again after a configuration
    // change such as rotation, and is otherwise reused across recompositions.
    val deviceType = remember(activity, configuration) {
        if (activity != null) {
            DeviceDetector.detectDeviceType(activity)
        } else {
            // Fallback: detect device type from context and configuration
            DeviceDetector.detectDeviceType(context, configuration)
        }
    }

    // Everything in content reads this value; callers outside this provider get the TV default.
    CompositionLocalProvider(LocalDeviceType provides deviceType) {
        content()
    }
}

/**
 * Get current device type
 */
@Composable
fun rememberDeviceType(): DeviceType = LocalDeviceType.current

/**
 * Get current device configuration
 */
@Composable
fun rememberDeviceConfig(): DeviceConfig {
    val context = LocalContext.current
    // Use the activity from Compose if available, otherwise try to find it
    val activity = (LocalActivity.current ?: (context as? Activity)) ?: context.findHostActivity()
    val configuration = LocalConfiguration.current

    // Not remembered, so this is rebuilt on every recomposition. It reads the activity's own
    // configuration rather than LocalConfiguration.
    return if (activity != null) {
        DeviceDetector.getDeviceConfig(
            activity,
            activity.resources.configuration
        )
    } else {
        // Fallback: build the configuration from the provided device type
        val deviceType = LocalDeviceType.current
        // Uses the provided type. For a 960x540 dp screen, aspectRatio is 960 / 540 ≈ 1.78. A zero
        // height is clamped to 1 to avoid dividing by zero.
        DeviceConfig(
            deviceType = deviceType,
            screenWidthDp = configuration.screenWidthDp,
            screenHeightDp = configuration.screenHeightDp,
            isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            isTv = deviceType == DeviceType.TV,
            aspectRatio = configuration.screenWidthDp.toFloat() / configuration.screenHeightDp.coerceAtLeast(1)
        )
    }
}

/**
 * Check if running on phone
 */
@Composable
fun isPhone(): Boolean = LocalDeviceType.current == DeviceType.PHONE

/**
 * Check if running on tablet
 */
@Composable
fun isTablet(): Boolean = LocalDeviceType.current == DeviceType.TABLET

/**
 * Check if running on TV
 */
@Composable
fun isTv(): Boolean = LocalDeviceType.current == DeviceType.TV
