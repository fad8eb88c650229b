/*
 * Lists the four side-menu entries, and their declaration order sets each ordinal.
 */
package app.tvplus.streaming

internal enum class LiveTvSideMenuItem {
    BACK,
    FAVORITE,
    AUDIO,
    REFRESH
}
