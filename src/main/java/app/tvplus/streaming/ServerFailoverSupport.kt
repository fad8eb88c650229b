/*
 * Helpers that spread HTTP work across the ordered server list held by Credentials. They build
 * per-server URL candidates, map an absolute URL back to its configured server base, swap one base
 * for another and decide which errors are worth retrying elsewhere. safeApiCallAcrossServers ties
 * these together: it tries servers in order and stores the one that answered as
 * Credentials.currentServer. selectFastestDownloadUrl probes candidate URLs in parallel with HEAD
 * requests and promotes the quickest reachable one the same way.
 */
package app.tvplus.streaming

import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException

/**
 * If the server lookup throws, the result is an empty list. Built URLs are trimmed, blanks are
 * dropped and duplicates are removed, keeping the first occurrence.
 */
fun buildServerUrlCandidates(builder: (String) -> String): List<String> =
    runCatching { Credentials.getOrderedServerUrls() }.getOrDefault(emptyList())
        .map { builder(it.trimEnd()) }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

fun inferServerUrlFromAbsoluteUrl(url: String): String? {
    val trimmed = url.trim()
    if (trimmed.isBlank()) return null
    return runCatching { Credentials.SERVER_URLS }.getOrDefault(emptyList())
        .map { it.trim().trimEnd() }
        .sortedByDescending { it.length }
        .firstOrNull { trimmed.startsWith(it, ignoreCase = true) }
}

fun promoteActiveServerForUrl(url: String) {
    inferServerUrlFromAbsoluteUrl(url)?.let { Credentials.currentServer = it }
}

fun replaceServerBase(initialUrl: String, currentServerUrl: String, newServerUrl: String): String {
    val currentBase = currentServerUrl.trim().trimEnd()
    val nextBase = newServerUrl.trim().trimEnd()
    val trimmed = initialUrl.trim()

    return when {
        currentBase.isNotBlank() && trimmed.startsWith(currentBase, ignoreCase = true) ->
            nextBase + trimmed.removePrefix(currentBase)
        else -> trimmed.replace(currentBase, nextBase, ignoreCase = true)
    }
}

/**
 * ClientRequestException and ServerResponseException are checked before their parent
 * ResponseException. The ResponseException branch therefore only sees other response errors, which
 * qualify on status 408, 429 or 500 and above.
 */
fun isFailoverEligibleException(error: Throwable): Boolean = when (error) {
    // 4xx responses never trigger failover
    is ClientRequestException -> false
    is ConnectException,
    is UnknownHostException,
    is IOException,
    is ServerResponseException,
    is SerializationException -> true
    is ResponseException -> {
        val statusValue = error.response.status.value
        statusValue == 408 || statusValue == 429 || statusValue >= 500
    }
    else -> {
        // A null message becomes empty and matches none of the phrases.
        val msg = error.message.orEmpty().lowercase()
        msg.contains("timeout") ||
            msg.contains("timed out") ||
            msg.contains("unable to resolve host") ||
            msg.contains("failed to connect") ||
            msg.contains("connection reset") ||
            msg.contains("unexpected end of stream")
    }
}

suspend fun <T> safeApiCallAcrossServers(
    initialUrl: String,
    call: suspend (String) -> T
): Result<T> {
    // The base to swap out is the configured prefix of initialUrl if there is one, otherwise the
    // current server URL, or empty if that lookup throws.
    val initialServerBase = inferServerUrlFromAbsoluteUrl(initialUrl)
        ?: runCatching { Credentials.currentServerUrl }.getOrDefault("").trimEnd()
    val candidateServers = runCatching { Credentials.getOrderedServerUrls(initialServerBase) }.getOrDefault(emptyList())

    if (candidateServers.isEmpty()) {
        return Result.failure(IllegalStateException("No server URLs configured"))
    }

    var lastError: Exception? = null
    candidateServers.forEachIndexed { index, server ->
        val targetUrl = if (index == 0) initialUrl else replaceServerBase(initialUrl, initialServerBase, server)

        val error = try {
            // The call runs on the IO dispatcher. On success, the server behind targetUrl becomes
            // current, and the return exits the whole function from inside the inline
            // forEachIndexed.
            val result = withContext(Dispatchers.IO) { call(targetUrl) }
            promoteActiveServerForUrl(targetUrl)
            return Result.success(result)
        } catch (e: Exception) {
            e
        }
        lastError = error

        val shouldRetry = isFailoverEligibleException(error)
        val isLastServer = index == candidateServers.lastIndex
        // Errors that are not eligible for failover stop the loop at once. On the last candidate,
        // the error is returned rather than retried.
        if (!shouldRetry || isLastServer) {
            return Result.failure(error)
        }
        // Short pause before trying the next server
        delay(350)
    }

    return Result.failure(lastError ?: IllegalStateException("All server attempts failed"))
}

suspend fun selectFastestDownloadUrl(
    candidates: List<String>,
    timeoutMs: Long = 4000
): String {
    data class PingResult(val url: String, val latencyMs: Long)

    // With no candidates the result is an empty string; a single candidate is returned without
    // being probed.
    if (candidates.size <= 1) return candidates.firstOrNull().orEmpty()

    val results = coroutineScope {
        candidates.map { url ->
            async(Dispatchers.IO) {
                val startedAt = System.currentTimeMillis()
                val reachable = try {
                    withTimeoutOrNull(timeoutMs) {
                        val connection = URL(url).openConnection() as HttpURLConnection
                        connection.requestMethod = "HEAD"
                        connection.connectTimeout = timeoutMs.toInt()
                        connection.readTimeout = timeoutMs.toInt()
                        connection.instanceFollowRedirects = true
                        try {
                            connection.connect()
                            // Any 2xx or 3xx status counts as reachable, with redirects followed.
                            // A timeout or exception counts as unreachable.
                            connection.responseCode in 200..399
                        } finally {
                            connection.disconnect()
                        }
                    } ?: false
                } catch (e: Exception) {
                    false
                }

                val latency = System.currentTimeMillis() - startedAt
                if (reachable) PingResult(url = url, latencyMs = latency) else null
            }
        }.awaitAll().filterNotNull()
    }

    // If nothing was reachable, the first candidate is returned and no server is promoted.
    return results.minByOrNull { it.latencyMs }?.also { promoteActiveServerForUrl(it.url) }?.url
        ?: candidates.first()
}
