package app.tvplus.streaming

/**
 * Private, so only code in this file can refer to it.
 */
private enum class DownloadType {
    Movies,
    Series
}
