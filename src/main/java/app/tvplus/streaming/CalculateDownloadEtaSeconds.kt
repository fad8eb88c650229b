package app.tvplus.streaming

/**
 * Seconds left at the average rate so far, rounded up; null while nothing is known (no total, no
 * bytes yet or no time elapsed).
 */
fun calculateDownloadEtaSeconds(downloadedBytes: Long, totalBytes: Long, elapsedSeconds: Long): Long? {
    if (totalBytes <= 0L || downloadedBytes <= 0L || elapsedSeconds <= 0L) return null
    val remaining = (totalBytes - downloadedBytes).coerceAtLeast(0L)
    return (remaining * elapsedSeconds + downloadedBytes - 1) / downloadedBytes
}
