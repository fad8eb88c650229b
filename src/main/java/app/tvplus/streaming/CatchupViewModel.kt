/*
 * Loads live channels that support catch-up, groups them by category, lists recently aired
 * programs for the selected channel, and builds replay URLs for a program. On creation or retry,
 * loadInitialData resets the state, checks a server with validateServerAndSwitch, fetches
 * categories and streams, keeps only archive-capable channels and selects the first category and
 * channel. The initial load, selectCategory and selectChannel each end in fetchPrograms, which
 * tries one EPG action, falls back to another, and keeps only programs that started within the
 * last 24 hours. All screen state lives in one StateFlow replaced through copy, and every request
 * reads the server and credentials from Credentials when it is built.
 */
package app.tvplus.streaming

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CatchupViewModel(
    private val client: HttpClient,
    application: Application
) : AndroidViewModel(application) {

    /**
     * allCategories and allChannels hold the full archive-filtered lists from the last successful
     * load, while categories, channels and programs hold what the screen currently shows.
     */
    private val _uiState = MutableStateFlow(CatchupUiState())
    val uiState: StateFlow<CatchupUiState> = _uiState.asStateFlow()

    /**
     * Loading starts at construction, so the first state collected is normally the loading state.
     */
    init { loadInitialData() }

    /**
     * A retry repeats the full load, which clears the current selection and programs before
     * fetching again.
     */
    fun retry() = loadInitialData()

    fun selectCategory(category: IptvCategory) {
        // Sorting uses the lowercased name, so "bbc" comes before "CNN" even though uppercase
        // letters sort first in plain string order.
        val channels = _uiState.value.allChannels
            .filter { it.categoryId == category.categoryId }
            .sortedBy { it.name.lowercase() }
        _uiState.update {
            it.copy(
                selectedCategory = category,
                channels = channels,
                selectedChannel = channels.firstOrNull(),
                programs          = emptyList(),
                error      = null
            )
        }
        // The first channel of the category is selected and its programs are fetched; an empty
        // category issues no request and leaves the program list empty.
        channels.firstOrNull()?.let(::fetchPrograms)
    }

    fun selectChannel(channel: IptvChannel) {
        // The lookup yields null when the channel's category is not among the visible categories,
        // and the previous category is then kept.
        val category = _uiState.value.allCategories
            .firstOrNull { it.categoryId == channel.categoryId }
        val categoryChannels = _uiState.value.allChannels
            .filter { it.categoryId == channel.categoryId }
            .sortedBy { it.name.lowercase() }

        _uiState.update {
            it.copy(
                selectedChannel = channel,
                selectedCategory = category ?: it.selectedCategory,
                channels = if (categoryChannels.isNotEmpty()) categoryChannels else it.channels,
                programs         = emptyList(),
                error     = null
            )
        }
        fetchPrograms(channel)
    }

    /**
     * Build all catch-up URL variants for a program, with both
     * duration/start and start/duration path orders.
     */
    fun buildCatchupUrlCandidates(channel: IptvChannel, program: CatchupProgram): List<String> {
        // Candidates combine every start format, each start with its shifted variant, two
        // durations and two path orders. For example, with 30 minutes and three distinct start
        // strings, there are up to 3 × 2 × 2 × 2 = 24 URLs before duplicates are removed.
        val server   = Credentials.currentServerUrl.trimEnd('/')
        val user     = Credentials.USERNAME
        val pass     = Credentials.PASSWORD
        val baseDuration = program.durationMinutes

        // Formatters that return null are dropped. If all three return null, no candidate is
        // built.
        val startCandidatesRaw = listOfNotNull(
            formatCatchupStartFromRaw(program.rawStart),
            formatCatchupStartForPathUtc(program.startTimestamp),
            formatCatchupStartForPathLocal(program.startTimestamp)
        ).distinct()

        // The second duration is one minute longer, and coerceAtLeast keeps it at 1 or more. A
        // duration of 0 therefore yields 0 and 1, and a duration of -1 yields -1 and 1.
        val durationCandidates = listOf(
            baseDuration,
            (baseDuration + 1).coerceAtLeast(1)
        ).distinct()

        val rawCandidates = mutableListOf<String>()
        for (startBase in startCandidatesRaw) {
            // When shiftTimeshiftPathMinutes returns the same string, distinct below removes the
            // repeat, so no start is tried twice.
            val startFudged = shiftTimeshiftPathMinutes(startBase, 1)
            for (start in listOf(startBase, startFudged).distinct()) {
                for (duration in durationCandidates) {
                    val timeshiftDurationStart = "$server/timeshift/$user/$pass/$duration/$start/${channel.streamId}"
                    rawCandidates += timeshiftDurationStart

                    val timeshiftStartDuration = "$server/timeshift/$user/$pass/$start/$duration/${channel.streamId}"
                    rawCandidates += timeshiftStartDuration
                }
            }
        }

        // distinct keeps the first occurrence, so the preference order remains raw start first and
        // the duration/start order before start/duration for each pair.
        val result = rawCandidates.distinct()
        Log.d("CatchupURL", "Generated ${result.size} catch-up candidates for stream=${channel.streamId}")
        // Only the first 12 candidates are logged, each with the password masked.
        result.take(12).forEachIndexed { index, candidate ->
            Log.d("CatchupURL", "  candidate[$index]=${redactPassword(candidate)}")
        }
        return result
    }

    /** The URL the replay player starts with; null when no candidate could be built. */
    fun buildCatchupStreamUrl(channel: IptvChannel, program: CatchupProgram): String? =
        buildCatchupUrlCandidates(channel, program).firstOrNull()

    /**
     * Unlike buildCatchupStreamUrl, this uses first(), which throws NoSuchElementException when
     * the candidate list is empty.
     */
    fun buildCatchupUrl(channel: IptvChannel, program: CatchupProgram): String =
        buildCatchupUrlCandidates(channel, program).first().also {
            Log.d("CatchupURL", "Using catch-up URL: ${redactPassword(it)}")
        }

    /** Hides the account password in URLs written to the log. */
    private fun redactPassword(url: String): String {
        val pass = Credentials.PASSWORD
        // Every occurrence of the password in the URL is replaced. A null or empty password leaves
        // the URL unchanged.
        return if (pass.isNullOrEmpty()) url else url.replace(pass, "***")
    }

    private fun loadInitialData() {
        viewModelScope.launch {
            // allCategories and allChannels are not cleared here, so they keep the previous load's
            // data until a later update replaces them.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    isProgramsLoading = false,
                    error = null,
                    channels = emptyList(),
                    selectedCategory = null,
                    selectedChannel = null,
                    programs = emptyList(),
                    serverStatusMessage = ""
                )
            }

            // When no server answers the status check, the load stops before any category or
            // stream request is made.
            if (!validateServerAndSwitch()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = ErrorSanitizer.sanitizeForUI("Connection failed", "CatchupViewModel")
                    )
                }
                return@launch
            }

            try {
                val server   = Credentials.currentServerUrl.trimEnd('/')
                val catsUrl  = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_live_categories"
                val streamsUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_live_streams"

                Log.d("CatchupViewModel", "=== LOADING CATCHUP DATA ===")
                Log.d("CatchupViewModel", "  Server       : $server")

                // A failed call is rethrown as a RuntimeException, so the catch block below turns
                // it into a sanitized error and clears the loading flag.
                val categories = safeApiCall(catsUrl) { url -> client.get(url).body<List<IptvCategory>>() }
                    .getOrElse { e -> throw RuntimeException("Failed to load catch-up categories from all servers", e) }

                val allStreams = safeApiCall(streamsUrl) { url -> client.get(url).body<List<IptvChannel>>() }
                    .getOrElse { e -> throw RuntimeException("Failed to load catch-up streams from all servers", e) }

                Log.d("CatchupViewModel", "  Total live channels fetched: ${allStreams.size}")

                // Archive-capable channels only.
                val channels = allStreams.filter { it.supportsCatchup() }
                Log.d("CatchupViewModel", "  Archive-enabled channels: ${channels.size} / ${allStreams.size}")

                // With no archive-capable channels, the lists are cleared and a fixed message is
                // shown instead of an empty screen.
                if (channels.isEmpty()) {
                    Log.w("CatchupViewModel", "  NO archive channels found!")
                    _uiState.update {
                        it.copy(
                            allCategories = emptyList(),
                            categories = emptyList(),
                            allChannels = emptyList(),
                            channels = emptyList(),
                            isLoading = false,
                            error = "No catch-up channels available online for this account."
                        )
                    }
                    return@launch
                }

                // The map holds archive channels per category id. For example, three archive
                // channels in one category give that id a count of 3.
                val archiveCategoryCounts = channels
                    .groupBy { it.categoryId }
                    .mapValues { (_, channelList) -> channelList.size }

                // Categories without any archive channel are dropped. The ?: 0 fallback is never
                // reached, because the filter has already checked containsKey.
                val visibleCategories = categories
                    .filter { archiveCategoryCounts.containsKey(it.categoryId) }
                    .map { category ->
                        category.copy(channelCount = archiveCategoryCounts[category.categoryId] ?: 0)
                    }
                    .sortedBy { it.categoryName.lowercase() }

                val selectedCategory = visibleCategories.firstOrNull()
                val firstCategoryChannels = channels
                    .filter { it.categoryId == selectedCategory?.categoryId }
                    .sortedBy { it.name.lowercase() }

                _uiState.update {
                    it.copy(
                        allCategories = visibleCategories,
                        allChannels = channels,
                        categories = visibleCategories,
                        channels = firstCategoryChannels,
                        selectedCategory = selectedCategory,
                        selectedChannel = firstCategoryChannels.firstOrNull(),
                        isLoading = false,
                        error = null
                    )
                }

                // Only the first channel's programs are fetched; other channels load when they are
                // selected.
                firstCategoryChannels.firstOrNull()?.let { fetchPrograms(it) }
            } catch (e: Exception) {
                Log.e("CatchupViewModel", "Failed to load catch-up data", e)
                _uiState.update {
                    it.copy(isLoading = false, error = ErrorSanitizer.sanitizeForUI(e.message, "CatchupViewModel"))
                }
            }
        }
    }

    private fun fetchPrograms(channel: IptvChannel) {
        viewModelScope.launch {
            _uiState.update {
                // Programs and error are cleared at the start, so an earlier channel's listings
                // never show while the new ones load.
                it.copy(isProgramsLoading = true, programs = emptyList(), error = null)
            }

            val server       = Credentials.currentServerUrl.trimEnd('/')
            val simpleEpgUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_simple_data_table&stream_id=${channel.streamId}"
            val shortEpgUrl  = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_short_epg&stream_id=${channel.streamId}&limit=200"

            Log.d("CatchupViewModel", "Fetching programs for channel: ${channel.name}${channel.streamId})")

            // Try get_simple_data_table first, then get_short_epg
            var epgResult = safeApiCall(simpleEpgUrl) { url ->
                withContext(Dispatchers.IO) {
                    val epg = client.get(url).body<CatchupEpgResponse>().epgListings
                    Log.d("CatchupViewModel", "  simple_data_table returned ${epg.size} raw entries")
                    epg
                }
            }

            // The fallback runs when the first call fails or returns an empty list. Because ||
            // short-circuits, getOrThrow is only reached on success.
            if (epgResult.isFailure || epgResult.getOrThrow().isEmpty()) {
                Log.d("CatchupViewModel", "  simple_data_table failed/empty, trying get_short_epg")
                epgResult = safeApiCall(shortEpgUrl) { url ->
                    withContext(Dispatchers.IO) {
                        val epg = client.get(url).body<CatchupEpgResponse>().epgListings
                        Log.d("CatchupViewModel", "  get_short_epg returned ${epg.size} raw entries")
                        epg
                    }
                }
            }

            // A channel that is no longer selected leaves the list alone.
            if (_uiState.value.selectedChannel?.streamId != channel.streamId) return@launch
            if (epgResult.isSuccess) {
                // EPG timestamps are compared in seconds.
                val now = System.currentTimeMillis() / 1000
                val programs = epgResult.getOrThrow()
                    .mapNotNull { it.toCatchupProgram() }
                    // Already started programs from the last 24 hours with a valid time range.
                    .filter { program ->
                        program.stopTimestamp < now + 60 &&
                                program.startTimestamp < now &&
                                program.startTimestamp > now - 86_400 &&
                                program.startTimestamp > 0L &&
                                program.stopTimestamp > program.startTimestamp
                    }
                    .sortedByDescending { it.startTimestamp }

                Log.d("CatchupViewModel", "  After filter: ${programs.size} playable archived programs")

                _uiState.update {
                    it.copy(
                        programs           = programs,
                        isProgramsLoading  = false,
                        error       = if (programs.isEmpty()) "No archived programs available for this channel yet." else null
                    )
                }
            } else {
                val failure = epgResult.exceptionOrNull()
                val message = failure?.message ?: "unknown error"

                Log.e("CatchupViewModel", "Failed to load catch-up programs", failure)
                _uiState.update {
                    it.copy(
                        isProgramsLoading = false,
                        error      = ErrorSanitizer.sanitizeForUI(message, "CatchupViewModel")
                    )
                }
            }
        }
    }

    /** Runs the call across the configured servers. */
    private suspend fun <T> safeApiCall(
        initialUrl: String,
        call: suspend (String) -> T
    ): Result<T> = safeApiCallAcrossServers(initialUrl, call)

    private suspend fun validateServerAndSwitch(): Boolean {
        // A failure while reading SERVER_URLS counts as zero servers.
        val serverCount = runCatching { Credentials.SERVER_URLS.size }.getOrDefault(0)
        if (serverCount <= 0) {
            _uiState.update { it.copy(serverStatusMessage = "No servers configured") }
            return false
        }

        var lastError: Exception? = null

        // Each attempt reads currentServerUrl again, which only changes when switchToNextServer
        // runs. After an error that is not failover-eligible, the same server is tried again on
        // the next attempt. The first status response that parses ends the loop with success.
        for (attempt in 0 until serverCount) {
            val server = Credentials.currentServerUrl.trimEnd('/')
            val statusUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_user_info"
            try {
                withContext(Dispatchers.IO) { client.get(statusUrl).body<StatusResponse>() }
                _uiState.update { it.copy(serverStatusMessage = "") }
                return true
            } catch (e: Exception) {
                lastError = e
                // Switch only on failover-eligible errors and not after the last server
                if (isFailoverEligibleException(e) && attempt < serverCount - 1) Credentials.switchToNextServer()
            }
        }

        // The last error text is cut to 120 characters so the status message stays short.
        val lastErrorMsg = lastError?.message?.take(120) ?: "unknown error"
        _uiState.update {
            it.copy(serverStatusMessage = "Failed to connect on all servers ($serverCount tried): $lastErrorMsg")
        }
        return false
    }
}
