/*
 * Holds the streaming server list and login fetched for a device, and tracks which server is in
 * use. A successful loadFromDatabase is needed before the getters or server methods are used;
 * until then, and after clear, the getters throw IllegalStateException. The server list arrives as
 * one string, parsed as a JSON array or else split on commas, with quotes and brackets stripped
 * from each entry. The selection methods (switching, matching by exact URL or by prefix, and
 * ordering for fallback) read or move one shared index under the object's lock.
 */
package app.tvplus.streaming

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

object Credentials {
    private var _serverUrls: List<String>? = null
    private var _username: String? = null
    private var _password: String? = null
    /**
     * Index into _serverUrls of the server in use; it is reset to 0 whenever the list is replaced
     * or cleared, so it stays in range for the current list.
     */
    private var currentServerIndex = 0

    val SERVER_URLS: List<String>
        get() = _serverUrls ?: throw IllegalStateException("Credentials have been cleared or not yet loaded")
    val USERNAME: String
        get() = _username ?: throw IllegalStateException("Credentials have been cleared or not yet loaded")
    val PASSWORD: String
        get() = _password ?: throw IllegalStateException("Credentials have been cleared or not yet loaded")

    suspend fun loadFromDatabase(service: TrialRequestService, deviceId: String): Boolean {
        // A null result and an empty parsed list both return false and leave any earlier
        // credentials and index untouched.
        val creds = service.fetchCredentials(deviceId)
        if (creds != null) {
            val parsedServerUrls = parseServerUrls(creds.server_urls)
            if (parsedServerUrls.isEmpty()) {
                println("!!! CRITICAL: Credentials loaded but server_urls is empty/invalid. !!!")
                return false
            }

            // Set under the same lock as the server index, so no reader pairs the new list with an old index.
            synchronized(this) {
                _serverUrls = parsedServerUrls
                _username = creds.username
                _password = creds.password
                currentServerIndex = 0
            }
            return true
        } else {
            println("!!! CRITICAL: Failed to load credentials from API. Please check network/endpoint. !!!")
            return false
        }
    }

    @Synchronized
    fun getCurrentServerUrl(): String = SERVER_URLS[currentServerIndex]

    val currentServerUrl: String
        /**
         * The JVM name is changed because the default getter name would clash with
         * getCurrentServerUrl().
         */
        @JvmName("currentServerUrlValue") get() = getCurrentServerUrl()

    /** Reads the server in use; setting it selects a known server (an unknown one is ignored). */
    var currentServer: String
        @JvmName("currentServerValue") get() = getCurrentServerUrl()
        /**
         * Renamed for the same reason: the default setter would share setCurrentServer's JVM
         * signature.
         */
        @JvmName("selectCurrentServer") set(value) { setCurrentServer(value) }

    @Synchronized
    fun switchToNextServer(): String {
        if (SERVER_URLS.isEmpty()) throw IllegalStateException("No server URLs configured")
        // Wraps around: with three servers, index 2 moves to 0.
        currentServerIndex = (currentServerIndex + 1) % SERVER_URLS.size
        return getCurrentServerUrl()
    }

    @Synchronized
    fun setCurrentServer(serverUrl: String): Boolean {
        if (SERVER_URLS.isEmpty()) throw IllegalStateException("No server URLs configured")
        val normalized = sanitizeServerUrl(serverUrl).trimEnd(*charArrayOf())
        // Matching ignores case, so a value differing only in letter case still selects that
        // entry.
        val idx = SERVER_URLS.indexOfFirst { it.trimEnd(*charArrayOf()).equals(normalized, ignoreCase = true) }
        if (idx < 0) return false
        currentServerIndex = idx
        return true
    }

    @Synchronized
    fun setCurrentServerForUrl(url: String): Boolean {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) return false
        val matchingServer = SERVER_URLS
            .map { it.trim().trimEnd(*charArrayOf()) }
            .sortedByDescending { it.length }
            .firstOrNull { server -> normalizedUrl.startsWith(server, ignoreCase = true) }
            ?: return false
        // Taking the object's lock again inside setCurrentServer works because JVM monitors are
        // reentrant.
        return setCurrentServer(matchingServer)
    }

    @Synchronized
    fun getOrderedServerUrls(startingServerUrl: String = getCurrentServerUrl()): List<String> {
        if (SERVER_URLS.isEmpty()) return emptyList()

        val normalizedServers = SERVER_URLS.map { it.trim().trimEnd(*charArrayOf()) }
        val normalizedStart = sanitizeServerUrl(startingServerUrl).trimEnd(*charArrayOf())
        // A start that matches no entry falls back to the current index instead of failing.
        val startIndex = normalizedServers.indexOfFirst { it.equals(normalizedStart, ignoreCase = true) }
            .takeIf { it >= 0 }
            ?: currentServerIndex.coerceIn(normalizedServers.indices)

        // Rotates the list to begin at the start: [A, B, C] starting at B gives [B, C, A];
        // distinct drops repeated entries, keeping the first.
        return normalizedServers.indices
            .map { offset -> normalizedServers[(startIndex + offset) % normalizedServers.size] }
            .distinct()
    }

    private fun parseServerUrls(raw: String): List<String> {
        val value = raw.trim()
        if (value.isBlank()) return emptyList()

        // Accepts either JSON array (["url1","url2"]) or comma-separated values.
        val fromJsonArray = parseJsonArrayUrls(value)
        if (fromJsonArray.isNotEmpty()) return fromJsonArray

        // Fallback split: `a, "b"` yields [a, b], with blank pieces dropped.
        return value
            .split(',')
            .map(::sanitizeServerUrl)
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun parseJsonArrayUrls(value: String): List<String> {
        return try {
            val json = Json { isLenient = true; ignoreUnknownKeys = true }
            val element: JsonElement = json.parseToJsonElement(value)
            val array = element as? JsonArray ?: return emptyList()
            // Elements that are not primitives, such as nested objects, fail jsonPrimitive and are
            // skipped; any parse error returns an empty list so parseServerUrls falls back to
            // comma splitting.
            array.mapNotNull {
                runCatching { it.jsonPrimitive.content }.getOrNull()
            }
                .map(::sanitizeServerUrl)
                .filter { it.isNotBlank() }
                .distinct()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Removes at most one leading and one trailing bracket, double quote and single quote, in that
     * order; a comma-split piece like `"b"]` becomes b.
     */
    private fun sanitizeServerUrl(value: String): String {
        return value.trim()
            .removePrefix("[")
            .removeSuffix("]")
            .removePrefix("\"")
            .removeSuffix("\"")
            .removePrefix("'")
            .removeSuffix("'")
            .trim()
    }

    @Synchronized
    fun clear() {
        // Afterward the getters throw again until the next successful load.
        _serverUrls = null
        _username = null
        _password = null
        currentServerIndex = 0
    }
}
