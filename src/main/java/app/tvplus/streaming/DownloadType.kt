package app.tvplus.streaming

/**
 * The two tabs of the Downloads screen.
 */
internal enum class DownloadType {
    Movies,
    Series
}
