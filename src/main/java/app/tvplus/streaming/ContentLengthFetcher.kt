package app.tvplus.streaming

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/**
 * The size of the resource at [url] asked with [method]: the total of a Content-Range answer to a
 * [range] request, else Content-Length; null on failure or when the server gives neither.
 */
suspend fun fetchContentLengthWithMethod(url: String, method: String, range: String? = null): Long? =
    withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                range?.let { connection.setRequestProperty("Range", it) }
                if (connection.responseCode !in 200..299) return@runCatching null
                connection.getHeaderField("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                    ?: connection.contentLengthLong.takeIf { it >= 0 }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
