/*
 * Holds the device type, screen size in dp, orientation, TV flag and aspect ratio.
 */
package app.tvplus.streaming

data class DeviceConfig(
    val deviceType: DeviceType,
    val screenWidthDp: Int,
    val screenHeightDp: Int,
    val isLandscape: Boolean,
    val isTv: Boolean,
    val aspectRatio: Float
)
