/*
 * Holds a live TV screen's state as one immutable IptvUiState in a StateFlow, always replaced
 * through copy inside update. On construction it creates an ExoPlayer with a listener, then loads
 * categories and channels from a player_api server and either restores the last played channel or
 * opens a default category. Playing a channel builds an ordered list of per-server stream URLs and
 * tries them in turn: a startup watchdog or a player error moves to the next candidate after a
 * short delay, and the ready state clears the retry bookkeeping. Favourites, hidden categories and
 * the last channel id persist in SharedPreferences. Search, playback, retry and watchdog
 * coroutines are kept in Job fields so that a newer call cancels the older one.
 */
package app.tvplus.streaming

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Application supplies both the SharedPreferences file and the context for the player, and
 * client carries every HTTP request made here.
 */
class IptvViewModel(
    internal val client: HttpClient,
    application: Application
) : AndroidViewModel(application) {

    /**
     * Starts with isLoadingChannels set to true, so the screen shows loading before
     * loadInitialData's coroutine has run at all. It is internal and mutable, and every change in
     * this class goes through update with copy.
     */
    internal val _uiState = MutableStateFlow(IptvUiState(isLoadingChannels = true))
    val uiState: StateFlow<IptvUiState> = _uiState.asStateFlow()

    /**
     * Only the most recent debounced search may finish, and mediaPlayJob likewise keeps one
     * pending prepare-and-play at a time.
     */
    private var searchJob: Job? = null
    private var mediaPlayJob: Job? = null
    
    /**
     * This is the pause before a failed candidate hands over to the next one. The startup timeout
     * below is how long a candidate may stay loading before the watchdog treats it as failed.
     */
    private val liveStreamRetryDelayMs = 1500L
    private val liveStreamStartupTimeoutMs = 10_000L
    private var delayedStreamRetryJob: Job? = null
    private var liveStreamStartupWatchdogJob: Job? = null
    /**
     * Holds the position in liveStreamUrlCandidates of the URL now playing. The watchdog and
     * handlePlaybackError compare against it to tell a stale attempt from the current one.
     */
    private var activeLiveStreamCandidateIndex = 0
    /**
     * Emptied when the channel is deselected; activateLiveStreamCandidate and handlePlaybackError
     * rebuild it on demand when they find it empty.
     */
    private var liveStreamUrlCandidates: List<String> = emptyList()

    internal val sharedPreferences: SharedPreferences =
        application.getSharedPreferences("tvplus_prefs", Context.MODE_PRIVATE)
    /**
     * Written by selectChannel, removed when the selection is cleared, and read once during the
     * initial load with -1 as the no-channel sentinel.
     */
    internal val LAST_CHANNEL_ID_KEY = "last_channel_id"
    private val FAVORITE_CHANNELS_KEY = "favorite_channels"
    private val HIDDEN_CATEGORIES_KEY = "hidden_categories"

    /**
     * Ids are stored as strings because SharedPreferences only holds string sets. An entry that
     * does not parse as an Int is dropped, and a null set falls back to empty.
     */
    private fun loadFavoriteChannelIds(): Set<Int> {
        return sharedPreferences.getStringSet(FAVORITE_CHANNELS_KEY, emptySet())
            ?.mapNotNull { it.toIntOrNull() }
            ?.toSet() ?: emptySet()
    }

    /**
     * The whole set is replaced on every save; apply writes to disk asynchronously, so the call
     * returns before the write lands.
     */
    private fun saveFavoriteChannelIds(ids: Set<Int>) {
        sharedPreferences.edit()
            .putStringSet(FAVORITE_CHANNELS_KEY, ids.map { it.toString() }.toSet())
            .apply()
    }

    private fun loadHiddenCategoryIds(): Set<String> {
        return sharedPreferences.getStringSet(HIDDEN_CATEGORIES_KEY, emptySet()) ?: emptySet()
    }

    private fun saveHiddenCategoryIds(ids: Set<String>) {
        sharedPreferences.edit()
            .putStringSet(HIDDEN_CATEGORIES_KEY, ids)
            .apply()
    }

    /**
     * Flips membership of the channel's streamId, persists the new set, publishes it, then updates
     * the favourites count. The state update and the count update are two separate updates, not
     * one atomic change.
     */
    fun toggleFavoriteStatus(channel: IptvChannel) {
        val current = _uiState.value.favoriteChannelIds.toMutableSet()
        if (current.contains(channel.streamId)) {
            current.remove(channel.streamId)
        } else {
            current.add(channel.streamId)
        }

        saveFavoriteChannelIds(current)

        _uiState.update { it.copy(favoriteChannelIds = current) }

        updateFavoritesCategoryCount(current.size)
    }

    /**
     * Patches the count in both allCategories and categories. The displayed list is a filtered
     * copy of the full one, so patching only one would leave the two counts disagreeing until the
     * next updateDisplayedCategories.
     */
    private fun updateFavoritesCategoryCount(count: Int) {
        _uiState.update { state ->
            val newAllCategories = state.allCategories.map { cat ->
                if (cat.categoryId == favoritesCategory.categoryId) cat.copy(channelCount = count) else cat
            }
            val newCategories = state.categories.map { cat ->
                if (cat.categoryId == favoritesCategory.categoryId) cat.copy(channelCount = count) else cat
            }
            state.copy(allCategories = newAllCategories, categories = newCategories)
        }
    }

    /**
     * The favourites entry can never be hidden, so it is rejected before the set changes.
     */
    fun toggleCategoryVisibility(categoryId: String) {
        if (categoryId == favoritesCategory.categoryId) return

        val current = _uiState.value.hiddenCategoryIds.toMutableSet()
        if (current.contains(categoryId)) {
            current.remove(categoryId)
        } else {
            current.add(categoryId)
        }
        saveHiddenCategoryIds(current)

        // Captured before the update so that a selection replaced by updateDisplayedCategories can
        // be detected afterwards.
        val previousSelection = _uiState.value.selectedCategory
        _uiState.update {
            updateDisplayedCategories(it.copy(hiddenCategoryIds = current))
        }
        // Hiding the selected category loads the channels of the one selected in its place.
        _uiState.value.selectedCategory?.takeIf { it.categoryId != previousSelection?.categoryId }?.let(::fetchChannels)
    }

    /**
     * Acts as a pure function of the state given, with no side effects. Favourites always stay in
     * the list, and every other category stays unless its id is hidden. A selection that is no
     * longer visible is replaced by the first visible non-favourites category, or by favourites
     * when nothing else is left. Example: all [favorites, A, B], hidden {A}, selected A gives
     * categories [favorites, B] and selects B.
     */
    internal fun updateDisplayedCategories(state: IptvUiState): IptvUiState {
        val newCategories = state.allCategories.filter {
            it.categoryId == favoritesCategory.categoryId ||
            !state.hiddenCategoryIds.contains(it.categoryId)
        }

        val currentSelection = state.selectedCategory
        val isCurrentSelectionVisible = newCategories.any { it.categoryId == currentSelection?.categoryId }
        
        val fallback = newCategories.firstOrNull { it.categoryId != favoritesCategory.categoryId }
            ?: newCategories.firstOrNull()

        return state.copy(
            categories = newCategories,
            selectedCategory = if (isCurrentSelectionVisible) currentSelection else fallback
        )
    }

    /**
     * This entry is built locally and prepended to the server's categories. Its channel list is
     * filtered from favourite ids rather than fetched by category_id.
     */
    internal val favoritesCategory = IptvCategory("favorites", "FAVORITES LIST")

    /**
     * The caller's lambda receives a URL string and its outcome comes back as a Result. Callers
     * branch on getOrElse, isSuccess or getOrNull instead of catching exceptions.
     */
    internal suspend fun <T> safeApiCall(initialUrl: String, call: suspend (String) -> T): Result<T> {
        return safeApiCallAcrossServers(initialUrl, call)
    }

    /**
     * Probes get_user_info on the current server, making at most one attempt per configured
     * server. On a failover-eligible error that is not the last attempt, it calls
     * switchToNextServer and waits 800 ms; any other error ends the loop. Example: with 3 servers
     * where the first two throw eligible errors and the third answers, it switches twice, clears
     * statusMessage and returns true.
     */
    private suspend fun validateServerAndSwitch(): Boolean {
        // If reading the server list throws, that counts as zero servers and gives the "No servers
        // configured" result.
        val serverCount = try { Credentials.SERVER_URLS.size } catch (_: Throwable) { 0 }
        if (serverCount <= 0) {
            _uiState.update { it.copy(statusMessage = "No servers configured") }
            return false
        }
        var lastError: Exception? = null
        for (attempt in 0 until serverCount) {
            // The URL is rebuilt on every pass because currentServerUrl is read again after each
            // switch.
            val testUrl = "${Credentials.currentServerUrl.trimEnd('/')}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_user_info"
            try {
                withContext(Dispatchers.IO) {
                    client.get(testUrl).body<StatusResponse>()
                }
                _uiState.update { it.copy(statusMessage = "") }
                return true
            } catch (e: Exception) {
                lastError = e
                if (isFailoverEligibleException(e) && attempt < serverCount - 1) {
                    Credentials.switchToNextServer()
                    delay(800L)
                } else {
                    break
                }
            }
        }
        // The cause's message is cut to 120 characters so the status line stays bounded.
        val msg = lastError?.message?.take(120) ?: "unknown error"
        _uiState.update { it.copy(statusMessage = "Failed to connect on all servers ($serverCount tried): $msg") }
        return false
    }

    /**
     * Loads the startup data in order: reset the state with stored preferences, validate a server,
     * fetch categories, then fetch channels. It then derives counts and the display state on
     * Dispatchers.Default. A failed fetch is rethrown through getOrElse and ends in the single
     * catch below.
     */
    private fun loadInitialData() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoadingChannels = true,
                    errorMessage = null,
                    favoriteChannelIds = loadFavoriteChannelIds(),
                    hiddenCategoryIds = loadHiddenCategoryIds(),
                    streamRetryCount = 0
                )
            }

            if (!validateServerAndSwitch()) {
                _uiState.update {
                    it.copy(
                        isLoadingChannels = false,
                        errorMessage = "Failed to retrieve initial data."
                    )
                }
                return@launch
            }

            try {
                val server = Credentials.currentServerUrl.trimEnd('/')
                val categoriesUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_live_categories"
                val channelsUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_live_streams"

                val categoriesResult = safeApiCall(categoriesUrl) { url ->
                    client.get(url).body<List<IptvCategory>>()
                }

                val loadedCategories = categoriesResult.getOrElse {
                    throw RuntimeException("Failed to load categories from all servers", it)
                }

                val channelsResult = safeApiCall(channelsUrl) { url ->
                    client.get(url).body<List<IptvChannel>>()
                }

                val loadedChannels = channelsResult.getOrElse {
                    throw RuntimeException("Failed to load channels from all servers", it)
                }

                // These are the streamIds whose epgChannelId is non-blank; they are stored in
                // state as channelIdsWithEpg.
                val idsWithEpg = loadedChannels.filter { !it.epgChannelId.isNullOrBlank() }.map { it.streamId }.toSet()

                // A local class, used only to return four values from withContext and destructure
                // them on the next line.
                data class LoadResult(
                    val categories: List<IptvCategory>,
                    val state: IptvUiState,
                    val channel: IptvChannel?,
                    val category: IptvCategory?
                )

                val (finalCategories, finalState, lastSelectedChannel, defaultCategory) = withContext(
                    Dispatchers.Default
                ) {
                    val favIds = loadFavoriteChannelIds()

                    val favoritesChannels = loadedChannels.filter { it.streamId in favIds }
                        .map { it.copy(isFavorite = true) }

                    // Each count comes from scanning the full stream list once per category, so
                    // the cost grows as categories times channels.
                    val categoriesWithCounts = loadedCategories.map { cat ->
                        cat.copy(channelCount = loadedChannels.count { it.categoryId == cat.categoryId })
                    }

                    val favoritesCategoryWithCount = favoritesCategory.copy(channelCount = favoritesChannels.size)
                    // Favourites go first, and updateDisplayedCategories' fallback skips that id,
                    // so a fresh start opens a server category unless only favourites are visible.
                    val catsForState = listOf(favoritesCategoryWithCount) + categoriesWithCounts

                    // Running the fresh state through updateDisplayedCategories applies the stored
                    // hidden ids and chooses selectedCategory.
                    val finalState = updateDisplayedCategories(IptvUiState(
                        isLoadingChannels = false,
                        allCategories = catsForState,
                        categories = catsForState,
                        allChannels = loadedChannels,
                        allChannelsForCategory = emptyList(),
                        channels = emptyList(),
                        favoriteChannelIds = favIds,
                        hiddenCategoryIds = loadHiddenCategoryIds(),
                        epgPrograms = emptyList(),
                        channelIdsWithEpg = idsWithEpg
                    ))

                    // A stored id that no longer appears in the loaded channels leaves
                    // lastSelectedChannel null, which falls through to the default category path.
                    val lastChannelId = sharedPreferences.getInt(LAST_CHANNEL_ID_KEY, -1)
                    var lastSelectedChannel: IptvChannel? = null
                    var defaultCategory: IptvCategory? = null

                    if (lastChannelId != -1) {
                        lastSelectedChannel = loadedChannels.find { it.streamId == lastChannelId }
                    }
                    if (lastSelectedChannel == null) {
                        defaultCategory = finalState.selectedCategory
                    }
                    LoadResult(catsForState, finalState, lastSelectedChannel, defaultCategory)
                }

                // This update replaces the whole state with restoredState, so any field changed
                // since loading began is overwritten. isChannelLoading is set before playChannel
                // starts the stream.
                if (lastSelectedChannel != null) {
                    val categoryToSelect = finalCategories.find { it.categoryId == lastSelectedChannel.categoryId }
                    // The favourite check reads the ids published at the start of this load, which
                    // came from the same preferences as favIds.
                    val isFavoriteChannel = _uiState.value.favoriteChannelIds.contains(lastSelectedChannel.streamId)
                    // A favourite channel comes back in the favourites list, with the favourite channels beside it.
                    val channelsForCat = loadedChannels.filter {
                        if (isFavoriteChannel) it.streamId in _uiState.value.favoriteChannelIds else it.categoryId == lastSelectedChannel.categoryId
                    }
                    val restoredCategory =
                        if (isFavoriteChannel) favoritesCategory else categoryToSelect
                    val restoredState = finalState.copy(
                        selectedCategory = restoredCategory,
                        allChannelsForCategory = channelsForCat,
                        channels = channelsForCat,
                        selectedChannel = lastSelectedChannel,
                        isChannelLoading = true
                    )
                    _uiState.update { restoredState }
                    playChannel(lastSelectedChannel)
                } else if (defaultCategory != null) {
                    // The default category's channels are filtered from the list already loaded
                    // rather than fetched again through fetchChannels.
                    val channelsForCat =
                        loadedChannels.filter { channel -> channel.categoryId == defaultCategory.categoryId }

                    _uiState.update {
                        finalState.copy(
                            selectedCategory = defaultCategory,
                            allChannelsForCategory = channelsForCat,
                            channels = channelsForCat
                        )
                    }
                } else {
                    _uiState.update { finalState }
                }

            } catch (e: Exception) {
                // Both getOrElse rethrows land here, and the message carries the wrapper's text.
                _uiState.update {
                    it.copy(
                        isLoadingChannels = false,
                        errorMessage = "Failed to load data structure from working server: ${e.message}"
                    )
                }
            }
        }
    }

    fun selectEpgProgram(program: EpgListing) {
        _uiState.update { it.copy(selectedEpgProgram = program) }
    }

    fun clearSelectedEpgProgram() {
        _uiState.update { it.copy(selectedEpgProgram = null) }
    }

    /**
     * Selects the category at once and clears its lists and the search query, then validates a
     * server. Server categories are fetched by category_id. Favourites are filtered from
     * allChannels, which is fetched in full first when it is empty. Each branch drops its result
     * if the user has selected another category in the meantime.
     */
    fun fetchChannels(category: IptvCategory) {
        viewModelScope.launch {
            _uiState.update { currentState ->
                currentState.copy(
                    isLoadingChannels = true,
                    channels = emptyList(),
                    allChannelsForCategory = emptyList(),
                    selectedCategory = category,
                    errorMessage = null,
                    searchQueryChannels = ""
                )
            }

            if (!validateServerAndSwitch()) {
                _uiState.update {
                    it.copy(isLoadingChannels = false, errorMessage = "Server is currently unreachable.")
                }
                return@launch
            }

            if (category.categoryId != favoritesCategory.categoryId) {
                val server = Credentials.currentServerUrl.trimEnd('/')
                val url = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_live_streams&category_id=${category.categoryId}"
                val result = safeApiCall(url) { requestUrl -> client.get(requestUrl).body<List<IptvChannel>>() }
                // A category that is no longer selected leaves the list alone.
                if (_uiState.value.selectedCategory?.categoryId != category.categoryId) return@launch
                if (result.isSuccess) {
                    val channels = result.getOrThrow()
                    _uiState.update {
                        it.copy(
                            isLoadingChannels = false,
                            allChannelsForCategory = channels,
                            channels = channels
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            isLoadingChannels = false,
                            errorMessage = "Failed to load channels for category ${category.categoryName}."
                        )
                    }
                }
                return@launch
            } else {
                // A failed full fetch turns into an empty list, so favourites then shows no
                // channels and sets no errorMessage.
                val source = _uiState.value.allChannels.ifEmpty {
                    val server = Credentials.currentServerUrl.trimEnd('/')
                    val allUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_live_streams"
                    safeApiCall(allUrl) { requestUrl -> client.get(requestUrl).body<List<IptvChannel>>() }.getOrNull() ?: emptyList()
                }
                val channels = withContext(Dispatchers.Default) {
                    // Favourite ids are read when the filter runs, so a toggle made during the
                    // fetch is included.
                    val favIds = _uiState.value.favoriteChannelIds
                    source.filter { it.streamId in favIds }
                }
                if (_uiState.value.selectedCategory?.categoryId != category.categoryId) return@launch

                // The fetched source is stored in allChannels so a later favourites selection
                // skips the request.
                _uiState.update {
                    it.copy(
                        isLoadingChannels = false,
                        allChannels = source,
                        allChannelsForCategory = channels,
                        channels = channels
                    )
                }
                return@launch
            }
        }
    }

    /**
     * The query is stored at once so the field reflects every keystroke. A blank query restores
     * the full category list synchronously. Otherwise a 300 ms debounce runs a case-insensitive
     * substring filter, and typing "n", "ne" then "new" within that window filters only for "new".
     */
    fun onSearchQueryChangedChannels(query: String) {
        searchJob?.cancel()
        _uiState.update { it.copy(searchQueryChannels = query) }
        if (query.isBlank()) {
            _uiState.update { it.copy(channels = it.allChannelsForCategory) }
            return
        }

        searchJob = viewModelScope.launch {
            delay(300)
            val filteredList = withContext(Dispatchers.Default) {
                // The filter reads allChannelsForCategory when it runs, not when the key was
                // pressed.
                _uiState.value.allChannelsForCategory.filter {
                    it.name.contains(query, ignoreCase = true)
                }
            }
            _uiState.update { it.copy(channels = filteredList) }
        }
    }

    /**
     * Builds a single URL of the form base/live/user/password/streamId on the current server. It
     * is used as the fallback when no candidate list is available.
     */
    private fun getChannelStreamUrl(channel: IptvChannel): String =
        "${Credentials.currentServerUrl.trimEnd('/')}/live/${Credentials.USERNAME}/${Credentials.PASSWORD}/${channel.streamId}"

    /**
     * The order returned by buildServerUrlCandidates is the order in which servers are tried. An
     * empty result still yields one URL, so callers always get at least one candidate.
     */
    private fun getChannelStreamUrlCandidates(channel: IptvChannel): List<String> {
        val urls = buildServerUrlCandidates { server ->
            "$server/live/${Credentials.USERNAME}/${Credentials.PASSWORD}/${channel.streamId}"
        }
        return if (urls.isEmpty()) listOf(getChannelStreamUrl(channel)) else urls.toList()
    }

    /**
     * Any earlier watchdog is cancelled first. After 10 s it reports a timeout only if the same
     * channel is selected, the same candidate index is active and the stream is still loading. A
     * candidate that errored and was replaced at 3 s therefore gets no stale timeout from its old
     * watchdog.
     */
    private fun scheduleLiveStreamStartupWatchdog(channel: IptvChannel, candidateIndex: Int) {
        liveStreamStartupWatchdogJob?.cancel()
        liveStreamStartupWatchdogJob = viewModelScope.launch {
            delay(liveStreamStartupTimeoutMs)
            val stillSameChannel = _uiState.value.selectedChannel?.streamId == channel.streamId
            val stillSameAttempt = activeLiveStreamCandidateIndex == candidateIndex
            if (stillSameChannel && stillSameAttempt && _uiState.value.isChannelLoading) {
                // -2 marks a startup timeout of the current candidate
                handlePlaybackError(-2)
            }
        }
    }

    /**
     * Reuses the stored candidate list and clamps the index into range. Example: 3 candidates with
     * index 5 gives index 2 and the status "Trying live server 3/3". The chosen URL goes to
     * Credentials.setCurrentServerForUrl, and streamRetryCount mirrors the index. The watchdog is
     * scheduled before playback starts, so a player that never prepares still times out.
     */
    private fun activateLiveStreamCandidate(channel: IptvChannel, candidateIndex: Int) {
        val candidates = liveStreamUrlCandidates.ifEmpty { getChannelStreamUrlCandidates(channel) }
        liveStreamUrlCandidates = candidates
        // With an empty list the upper bound becomes 0. getOrNull then returns null and the single
        // current-server URL is used.
        val safeIndex = candidateIndex.coerceIn(0, (candidates.lastIndex).coerceAtLeast(0))
        val streamUrl = candidates.getOrNull(safeIndex) ?: getChannelStreamUrl(channel)
        activeLiveStreamCandidateIndex = safeIndex
        Credentials.setCurrentServerForUrl(streamUrl)
        _uiState.update {
            it.copy(
                isChannelLoading = true,
                errorMessage = null,
                streamRetryCount = safeIndex,
                statusMessage = if (candidates.size > 1) {
                    "Trying live server ${safeIndex + 1}/${candidates.size}"
                } else {
                    ""
                }
            )
        }
        scheduleLiveStreamStartupWatchdog(channel, safeIndex)
        prepareAndPlayExoPlayer(streamUrl)
    }

    /**
     * Clears the previous stream's audio choices so they are not offered against a new stream's
     * tracks.
     */
    private fun resetAudioLanguageSelection() {
        _uiState.update {
            it.copy(
                audioLanguageOptions = emptyList(),
                selectedAudioLanguageCode = null
            )
        }
    }

    /**
     * Lists every track in the player's audio groups. Each option's code "groupIndex:trackIndex"
     * is what selectAudioLanguage parses back. The display name falls back from label to language
     * to "Audio n". Example: groups [video, audio with two tracks] give codes "1:0" and "1:1".
     * With several selected tracks, the last one seen becomes the selected code.
     */
    private fun updateAudioLanguageOptions() {
        val player = exoPlayer ?: return
        val options = ArrayList<AudioLanguageOption>()
        var selectedCode: String? = null

        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
            val trackGroup = group.mediaTrackGroup
            for (trackIndex in 0 until trackGroup.length) {
                val format = trackGroup.getFormat(trackIndex)
                val code = "$groupIndex:$trackIndex"
                val displayName = format.label?.takeIf { it.isNotBlank() }
                    ?: format.language?.takeIf { it.isNotBlank() }
                    ?: "Audio ${trackIndex + 1}"
                options.add(AudioLanguageOption(languageCode = code, displayName = displayName))
                if (group.isTrackSelected(trackIndex)) {
                    selectedCode = code
                }
            }
        }

        _uiState.update {
            it.copy(
                audioLanguageOptions = options.distinctBy { option -> "${option.languageCode}|${option.displayName}" },
                selectedAudioLanguageCode = selectedCode
            )
        }
    }

    /**
     * Parses the "group:track" code and checks it against the current tracks, since they may have
     * changed after the options were built; any mismatch returns silently. Existing audio
     * overrides are cleared before the new one is set, so only one audio override is active.
     */
    fun selectAudioLanguage(option: AudioLanguageOption) {
        val player = exoPlayer ?: return
        val match = Regex("""^(\d+):(\d+)$""").find(option.languageCode.orEmpty()) ?: return
        val groupIndex = match.groupValues[1].toIntOrNull() ?: return
        val trackIndex = match.groupValues[2].toIntOrNull() ?: return
        val group = player.currentTracks.groups.getOrNull(groupIndex) ?: return
        if (group.type != C.TRACK_TYPE_AUDIO) return
        val trackGroup = group.mediaTrackGroup
        if (trackIndex !in 0 until trackGroup.length) return

        val override = TrackSelectionOverride(trackGroup, listOf(trackIndex))
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setOverrideForType(override)
            .build()

        _uiState.update { it.copy(selectedAudioLanguageCode = option.languageCode) }
    }

    /**
     * With no player this returns without loading anything, and the watchdog already scheduled
     * then reports a timeout. The previous prepare job is cancelled, and player calls run on the
     * main dispatcher. An exception here is reported as -1, the same as a player error.
     */
    private fun prepareAndPlayExoPlayer(streamUrl: String) {
        val player = exoPlayer ?: return
        mediaPlayJob?.cancel()
        mediaPlayJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.Main) {
                    player.setMediaItem(MediaItem.Builder().setUri(streamUrl).build())
                    player.prepare()
                    player.playWhenReady = true
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    handlePlaybackError(-1)
                }
            }
        }
    }

    /**
     * The candidate list and index are reset before activation so that activateLiveStreamCandidate
     * reuses this fresh list. The EPG request runs in its own coroutine alongside playback.
     */
    private fun playChannel(channel: IptvChannel) {
        liveStreamUrlCandidates = getChannelStreamUrlCandidates(channel)
        activeLiveStreamCandidateIndex = 0
        _uiState.update { it.copy(streamRetryCount = 0, statusMessage = "") }
        resetAudioLanguageSelection()
        activateLiveStreamCandidate(channel, 0)
        fetchEpgForChannel(channel)
    }



    /**
     * Without an epgChannelId, the programme list is emptied and the device clock is used.
     * Otherwise get_simple_data_table is requested, listings are sorted by start time, and the
     * clock comes from resolveEpgClock. Any failure falls back to an empty list with device time.
     */
    private fun fetchEpgForChannel(channel: IptvChannel) {
        viewModelScope.launch {
            try {
                if (channel.epgChannelId.isNullOrBlank()) {
                    _uiState.update { it.copy(epgPrograms = emptyList(), currentTimeSeconds = System.currentTimeMillis() / 1000) }
                    return@launch
                }
                val server = Credentials.currentServerUrl.trimEnd('/')
                val epgUrl = "$server/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_simple_data_table&stream_id=${channel.streamId}"
                val safeResult = safeApiCall(epgUrl) { url ->
                    client.get(url).body<EpgResponse>()
                }
                
                var resolvedNow = System.currentTimeMillis() / 1000
                var programs = emptyList<EpgListing>()

                safeResult.onSuccess { response ->
                    val (nowSeconds) = resolveEpgClock(response)
                    programs = response.epgListings.sortedBy { it.startTimestamp }
                    resolvedNow = nowSeconds
                }
                _uiState.update { it.copy(epgPrograms = programs, currentTimeSeconds = resolvedNow) }
            } catch (e: Exception) {
                _uiState.update { it.copy(epgPrograms = emptyList(), currentTimeSeconds = System.currentTimeMillis() / 1000) }
            }
        }
    }

    /**
     * The selection moves to the channel's own category when allCategories contains it, and
     * otherwise stays as it was. The list is rebuilt from allChannels, or from
     * allChannelsForCategory when allChannels is empty. A non-blank search keeps the filtered
     * list. Example: picking a channel in category "7" from favourites selects "7" and lists its
     * channels.
     */
    fun selectChannel(channel: IptvChannel?) {
        viewModelScope.launch {
            _uiState.update { currentState ->
                val allChannelsList = currentState.allChannels.ifEmpty { currentState.allChannelsForCategory }
                val categoryId = channel?.categoryId
                var newCategory =
                    if (channel != null && categoryId != null) currentState.allCategories.find { it.categoryId == categoryId } else null
                if (newCategory == null) newCategory = currentState.selectedCategory
                val newAllChannelsForCategory =
                    if (channel == null) currentState.allChannelsForCategory else newCategory?.let { category ->
                        allChannelsList.filter { it.categoryId == category.categoryId }
                    } ?: currentState.allChannelsForCategory
                val newDisplayed =
                    if (currentState.searchQueryChannels.isBlank()) newAllChannelsForCategory else currentState.channels
                currentState.copy(
                    selectedChannel = channel,
                    isChannelLoading = channel != null,
                    selectedCategory = newCategory,
                    allChannelsForCategory = newAllChannelsForCategory,
                    channels = newDisplayed,
                    errorMessage = null,
                    epgPrograms = emptyList(),
                    audioLanguageOptions = emptyList(),
                    selectedAudioLanguageCode = null
                )
            }

            // Clearing the selection stops the player, drops the candidates and forgets the last
            // channel, so the next launch does not restore it. Throwables from the player are
            // swallowed.
            if (channel == null) {
                liveStreamStartupWatchdogJob?.cancel()
                liveStreamUrlCandidates = emptyList()
                activeLiveStreamCandidateIndex = 0
                try {
                    exoPlayer?.stop()
                    exoPlayer?.clearMediaItems()
                } catch (_: Throwable) {
                }
                sharedPreferences.edit {
                    remove(LAST_CHANNEL_ID_KEY)
                }
                return@launch
            }

            playChannel(channel)
            // The id is stored after playback has started, and it is what loadInitialData
            // restores.
            sharedPreferences.edit {
                putInt(LAST_CHANNEL_ID_KEY, channel.streamId)
            }
        }
    }

    /**
     * Restarts the selected channel from the first candidate. A pending retry and watchdog are
     * cancelled first so that neither can advance the index of this new attempt.
     */
    fun refreshChannel() {
        val currentChannel = _uiState.value.selectedChannel ?: return
        _uiState.update { it.copy(isChannelLoading = true, errorMessage = null, streamRetryCount = 0, statusMessage = "") }
        delayedStreamRetryJob?.cancel()
        liveStreamStartupWatchdogJob?.cancel()
        resetAudioLanguageSelection()
        liveStreamUrlCandidates = getChannelStreamUrlCandidates(currentChannel)
        activeLiveStreamCandidateIndex = 0
        activateLiveStreamCandidate(currentChannel, 0)
    }

    /**
     * Stops playback but keeps selectedChannel, so resumeSelectedChannel can restart the same
     * channel through refreshChannel.
     */
    fun stopActiveStream() {
        mediaPlayJob?.cancel()
        delayedStreamRetryJob?.cancel()
        liveStreamStartupWatchdogJob?.cancel()
        _uiState.update { it.copy(isChannelLoading = false, statusMessage = "") }
        try {
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
        } catch (_: Throwable) {
        }
    }

    fun resumeSelectedChannel() {
        if (_uiState.value.selectedChannel != null) {
            refreshChannel()
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" in the server's zone and returns epoch seconds, or null on blank
     * input or a parse failure. TimeZone.getTimeZone returns GMT for an unknown id, so an
     * unrecognised zone is read as GMT rather than failing.
     */
    private fun parseServerNowSeconds(timeNow: String?, timezoneId: String?): Long? {
        if (timeNow.isNullOrBlank() || timezoneId.isNullOrBlank()) return null
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone(timezoneId)
            }
            (formatter.parse(timeNow)?.time ?: return null) / 1000L
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Top-level response fields win over serverInfo ones. The numeric timestamp, normalised by
     * normalizeEpochSeconds, is preferred, then the parsed text time, then the device clock, and
     * values of zero or below are skipped. Example: timestampNow 0 with a parseable timeNow uses
     * the parsed value.
     */
    internal fun resolveEpgClock(response: EpgResponse): Pair<Long, String?> {
        val timezoneId = response.timezone ?: response.serverInfo?.timezone
        val timestampNow = (response.timestampNow ?: response.serverInfo?.timestampNow)
            ?.let { normalizeEpochSeconds(it) }
        val timeNow = response.timeNow ?: response.serverInfo?.timeNow
        val parsedTimeNow = parseServerNowSeconds(timeNow, timezoneId)
        val resolvedNow = when {
            timestampNow != null && timestampNow > 0L -> timestampNow
            parsedTimeNow != null && parsedTimeNow > 0L -> parsedTimeNow
            else -> System.currentTimeMillis() / 1000L
        }
        return resolvedNow to timezoneId
    }

    /**
     * Returns null when player creation failed in init or after onCleared.
     */
    fun getPlayer(): ExoPlayer? = exoPlayer

    private var exoPlayer: ExoPlayer? = null

    /**
     * The listener is removed before the player is handed to ExoPlayerManager.releasePlayer, so no
     * callback reaches this cleared ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
        mediaPlayJob?.cancel()
        delayedStreamRetryJob?.cancel()
        liveStreamStartupWatchdogJob?.cancel()
        try {
            exoPlayer?.removeListener(playerListener)
        } catch (_: Throwable) {
        }
        ExoPlayerManager.releasePlayer(exoPlayer)
        exoPlayer = null
    }

    /**
     * Does nothing without a selected channel. For -1 or -2 with another candidate left, it
     * publishes the next attempt and activates it after liveStreamRetryDelayMs. Anything else ends
     * in onPlayerError. Example: 3 candidates failing at index 2 with retry count 2 gives max(3,
     * 3), "Stream failed on 3 servers".
     */
    internal fun handlePlaybackError(errorCode: Int) {
        val currentChannel = _uiState.value.selectedChannel ?: return
        val currentRetry = _uiState.value.streamRetryCount
        val candidates = liveStreamUrlCandidates.ifEmpty { getChannelStreamUrlCandidates(currentChannel) }
        // Coercing to at least 1 keeps the message count and the comparison sane when the list is
        // empty.
        val candidateCount = candidates.size.coerceAtLeast(1)

        // -1 is a player error, -2 a startup timeout; both move on to the next server candidate
        val shouldRetryFromCandidates =
            (errorCode == -1 || errorCode == -2) &&
                (activeLiveStreamCandidateIndex + 1) < candidateCount

        if (shouldRetryFromCandidates) {
            delayedStreamRetryJob?.cancel()
            liveStreamStartupWatchdogJob?.cancel()
            val nextIndex = activeLiveStreamCandidateIndex + 1
            val nextRetry = currentRetry + 1
            _uiState.update {
                it.copy(
                    isChannelLoading = true,
                    errorMessage = null,
                    streamRetryCount = nextRetry,
                    statusMessage = "Trying live server ${nextIndex + 1}/$candidateCount"
                )
            }
            delayedStreamRetryJob = viewModelScope.launch {
                delay(liveStreamRetryDelayMs)
                activateLiveStreamCandidate(currentChannel, nextIndex)
            }
            return
        }

        val attemptsUsed = maxOf(currentRetry + 1, candidateCount)
        onPlayerError("Stream failed on $attemptsUsed servers")
    }

    /**
     * Ends loading with the message and cancels the watchdog so it cannot start another failover.
     */
    fun onPlayerError(errorMessage: String) {
        liveStreamStartupWatchdogJob?.cancel()
        _uiState.update { it.copy(isChannelLoading = false, errorMessage = errorMessage, statusMessage = "") }
    }

    /**
     * Cancelling the delayed retry here stops a queued candidate switch from replacing a stream
     * that has just started.
     */
    fun onPlaybackReady() {
        delayedStreamRetryJob?.cancel()
        liveStreamStartupWatchdogJob?.cancel()
        _uiState.update {
            it.copy(
                isChannelLoading = false,
                errorMessage = null,
                streamRetryCount = 0,
                statusMessage = ""
            )
        }
    }

    /**
     * Held in a field so onCleared can remove this exact instance.
     */
    private val playerListener = object : Player.Listener {
        // This triggers when the player moves to the Ready state
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY) {
                onPlaybackReady()
                updateAudioLanguageOptions()
            }
        }

        // This triggers when the available tracks change
        override fun onTracksChanged(tracks: Tracks) {
            updateAudioLanguageOptions()
        }

        // Every PlaybackException is treated as a candidate failure and may move on to the next
        // server.
        override fun onPlayerError(error: PlaybackException) {
            handlePlaybackError(-1)
        }
    }

    /**
     * init comes after every property initialiser, so playerListener, favoritesCategory and the
     * preference keys already exist when it runs. A player that cannot be created leaves exoPlayer
     * null, while loadInitialData still loads categories and channels.
     */
    init {
        try {
            val player = ExoPlayerManager.createPlayer(getApplication())
            player.addListener(playerListener)
            exoPlayer = player
        } catch (_: Exception) {
            exoPlayer = null
        }
        loadInitialData()
    }
}
