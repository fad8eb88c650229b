/*
 * Estimates the seconds a download still needs from the average rate seen so far.
 */
package app.tvplus.streaming

/**
 * Seconds left at the average rate so far, rounded up; null while nothing is received or the size
 * is unknown, 0 once every byte is in. Example: 250 of 1,000 bytes in 5 s gives 15.
 */
fun calculateDownloadEtaSeconds(downloadedBytes: Long, totalBytes: Long, elapsedSeconds: Long): Long? {
    if (downloadedBytes <= 0L || totalBytes <= 0L || elapsedSeconds <= 0L) return null
    val remaining = totalBytes - downloadedBytes
    if (remaining <= 0L) return 0L
    // Multiplying before dividing keeps whole-number precision, and adding downloadedBytes - 1
    // rounds up: 750 × 5 = 3750, plus 249, over 250 gives 15.
    return (remaining * elapsedSeconds + downloadedBytes - 1) / downloadedBytes
}
