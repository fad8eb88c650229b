package app.tvplus.streaming

/**
 * Reordering constants changes their ordinal values and compareTo ordering.
 */
enum class DeviceType {
    PHONE,
    TABLET,
    TV
}
