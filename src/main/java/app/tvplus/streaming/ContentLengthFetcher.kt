package app.tvplus.streaming

class ContentLengthFetcher(private val downloadUrl: String) {

    suspend fun fetch(): Long? {
        val headLength = fetchContentLengthWithMethod(downloadUrl, "HEAD")

        if (headLength != null && headLength > 0) {
            return headLength
        }

        // HEAD gave null or a non-positive length, so retry with a one-byte ranged GET.
        return fetchContentLengthWithMethod(downloadUrl, "GET", "bytes=0-0")
    }
}
