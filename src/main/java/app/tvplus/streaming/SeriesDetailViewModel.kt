/*
 * Backs a series detail screen: on creation it loads the favorite flag and requests
 * get_series_info, then fills seasons and, through selectSeason, the episodes of one season, all
 * in a single SeriesDetailUiState flow. Favorites are read and rewritten as a whole list through
 * favoritePersistence. Episode downloads go through a FIFO queue that runs one download at a time:
 * startEpisodeDownload queues, startNextQueuedEpisodeDownload picks a server and enqueues, and
 * monitorEpisodeDownload keeps a job per episode. Per-episode download state lives in a map keyed
 * by episode id, and cancel or failure hands control back to the queue.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.http.ContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailViewModel(
    internal val client: HttpClient,
    private val initialSeries: Series,
    private val favoritePersistence: FavoritePersistence
) : ViewModel() {

    /**
     * Starts with the passed series so the screen has a title before the request returns; later
     * updates replace the whole state through copy.
     */
    internal val _uiState = MutableStateFlow(SeriesDetailUiState(series = initialSeries))
    val uiState: StateFlow<SeriesDetailUiState> = _uiState
    /**
     * One entry per episode id; each write replaces the entry completely, so any flag not passed
     * is reset.
     */
    internal val _episodeDownloadStates =
        MutableStateFlow<Map<String, EpisodeDownloadUiState>>(emptyMap())
    val episodeDownloadStates: StateFlow<Map<String, EpisodeDownloadUiState>> =
        _episodeDownloadStates

    /**
     * Polling jobs by episode id, kept so cancel can stop one and monitorEpisodeDownload can skip
     * starting a second.
     */
    internal val episodeDownloadJobs = mutableMapOf<String, Job>()
    /**
     * Pending downloads in arrival order; entries for complete or id-less episodes are dropped
     * when dequeued.
     */
    private val queuedEpisodeDownloads = ArrayDeque<QueuedEpisodeDownload>()
    /**
     * When non-null, fetchEpisodes uses this map instead of making a new request.
     */
    internal var cachedEpisodesMap: Map<String, List<Episode>>? = null // Cache of the episodes map from get_series_info
    /**
     * Stays false until loadFavoriteStatus finishes reading the stored list.
     */
    private val _isFavorite = MutableStateFlow(false)
    val isFavorite: StateFlow<Boolean> = _isFavorite

    init {
        // Both calls only launch coroutines, so the favorite lookup and the series request run at
        // the same time.
        loadFavoriteStatus()
        // Start fetching series info immediately
        fetchSeriesDetails(initialSeries.seriesId)
    }

    private fun loadFavoriteStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            val currentFavorites = favoritePersistence.loadFavorites()
            // Matches by seriesId only, so a stored copy with other fields still counts.
            _isFavorite.value = currentFavorites.any { it.seriesId == initialSeries.seriesId }
        }
    }

    fun logPlayed() {
        // Uses the series in the current state, which after a successful fetch may be the server's
        // version rather than initialSeries.
        _uiState.value.series?.let { series ->
            viewModelScope.launch(Dispatchers.IO) {
                favoritePersistence.logSeriesPlayed(series)
                Log.d("SeriesDetailViewModel", "Series ${series.name} logged as recently played.")
            }
        }
    }

    /**
     * Fetches detailed series information, including the season list, using get_series_info.
     */
    private fun fetchSeriesDetails(seriesId: Int) {
        viewModelScope.launch {
            // Set loading state immediately
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            // Credentials go in the query string; the action and series id select which series
            // info the server returns.
            val url =
                "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_series_info&series_id=$seriesId"

            try {
                // The request runs on IO and the parsing below on Default, so the main thread only
                // applies the result.
                val response = withContext(Dispatchers.IO) {
                    client.get(url) {
                        accept(ContentType.Application.Json)
                    }.body<SeriesInfoResponse>()
                }

                val details = withContext(Dispatchers.Default) {
                    buildSeriesDetailResult(response, seriesId)
                }

                // Destructuring is by position, so these five names must follow the component
                // order of buildSeriesDetailResult.
                val (fetchedSeasonsList, retrievedSeries, backdrop, initialSelectedSeason, errorMessage) = details
                val fetchedSeasonNames = fetchedSeasonsList.map { it.seasonName.orEmpty() }

                if (_uiState.value.series == null) return@launch

                // Update UI with seasons (the first one) and stop loading seasons
                _uiState.update {
                    // A null retrievedSeries keeps the series already shown instead of clearing
                    // it.
                    it.copy(
                        series = retrievedSeries ?: it.series,
                        seasons = fetchedSeasonsList,
                        selectedSeason = initialSelectedSeason,
                        isLoading = false,
                        errorMessage = errorMessage,
                        seasonNames = fetchedSeasonNames,
                        backdropPaths = backdrop
                    )
                }

                // After updating UI with seasons, immediately select the first one to load episodes
                if (initialSelectedSeason != null) {
                    // selectSeason sets isLoading again and clears episodes before fetching, so
                    // the loading flag set false above is short-lived.
                    selectSeason(initialSelectedSeason)
                }

            } catch (e: Exception) {
                // Any failure, including parsing, keeps the current series and seasons and only
                // shows a general message.
                Log.e("SeriesDetailViewModel", "Failed to load series details for series $seriesId: ${e.message}", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Failed to load series details and seasons."
                    )
                }
            }
        }
    }

    /**
     * Fetches episodes for a specific season ID using the generic get_series_info action,
     * but filters the results by the selected seasonId. This relies on the seriesId.
     */
    private fun fetchEpisodes(seriesId: Int, seasonId: Int) {
        // NOTE: isLoading is set by selectSeason before calling this
        viewModelScope.launch {
            // Also covers callers that reach this without selectSeason having set the flag.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                // Determine the map to use (cached or fresh download)
                val allEpisodesMap = cachedEpisodesMap ?: withContext(Dispatchers.IO) {
                    // Runs only on a cache miss.
                    fetchEpisodesMap(seriesId)
                }

                val episodeList = withContext(Dispatchers.Default) {
                    // Lowercases just the first letter of the extension: "Mkv" becomes "mkv",
                    // while "MP4" becomes "mP4".
                    episodesForSeason(allEpisodesMap, seasonId, seriesId).map { episode ->
                        episode.copy(containerExtension = episode.containerExtension?.replaceFirstChar { it.lowercase() })
                    }
                }

                // A load for a season that is no longer selected leaves the list alone.
                if (_uiState.value.selectedSeason?.seasonId != seasonId) return@launch
                // The previously selected episode survives only if it is from this season; one
                // from season 2 is cleared when season 3 loads.
                _uiState.update { currentState ->
                    val updatedSelectedEpisode = currentState.selectedEpisode?.takeIf {
                        // Check if the old episode belongs to the new season
                        it.seasonId == seasonId
                    }
                    currentState.copy(
                        episodes = episodeList,
                        selectedEpisode = updatedSelectedEpisode,
                        isLoading = false
                    )
                }
            } catch (e: Exception) {
                Log.e("SeriesDetailViewModel", "Failed to load episodes for season $seasonId: ${e.message}", e)
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = "Failed to load episodes. ${e.message}")
                }
            }
        }
    }

    /**
     * Returns null when no digits can be parsed, for example for a blank key or "Specials".
     */
    internal fun parseSeasonKeyToInt(seasonKey: String): Int? {
        val trimmedKey = seasonKey.trim()

        // 1. Try direct parsing: e.g. "1" -> 1
        trimmedKey.toIntOrNull()?.let { return it }

        // 2. Fallback: extract all digits from the key, e.g. "s01" -> "01" -> 1
        val digitsOnly = trimmedKey.filter { it.isDigit() }

        // All digits are joined, so "S1E2" gives 12 and "Season 10" gives 10; a run too long for
        // Int gives null.
        return digitsOnly.toIntOrNull()
    }

    fun toggleFavorite() {
        // Nothing happens while the state has no series.
        _uiState.value.series?.let { series ->
            viewModelScope.launch(Dispatchers.IO) { synchronized(favoritePersistence) {
                // Read, change and save sit inside one lock on favoritePersistence, so two quick
                // toggles cannot both work from the same old list.
                val currentFavorites = favoritePersistence.loadFavorites().toMutableList()
                val isCurrentlyFavorite = currentFavorites.any { it.seriesId == series.seriesId }

                if (isCurrentlyFavorite) {
                    // Removes every entry with this id, duplicates included.
                    currentFavorites.removeAll { it.seriesId == series.seriesId }
                    Log.d("SeriesDetailViewModel", "Series ${series.name} removed from favorites.")
                } else {
                    currentFavorites.add(series)
                    Log.d("SeriesDetailViewModel", "Series ${series.name} added to favorites.")
                }

                favoritePersistence.saveFavorites(currentFavorites)

                // Set after the save, and always the opposite of what the list held when it was
                // read.
                _isFavorite.value = !isCurrentlyFavorite
            } }
        }
    }

    fun selectSeason(season: Season) {
        val seriesId = season.seriesId
        val seasonId = season.seasonId

        // Both ids are needed to fetch episodes; without them the season is not selected and an
        // error is shown.
        if (seriesId != null && seasonId != null) {
            _uiState.update {
                // Episodes and the chosen episode are cleared first so the old season's list is
                // never shown under the new season.
                it.copy(
                    selectedSeason = season,
                    selectedEpisode = null,
                    isLoading = true, // Will be updated to false by fetchEpisodes
                    episodes = emptyList()
                )
            }
            fetchEpisodes(seriesId, seasonId)
        } else {
            Log.e("SeriesDetailViewModel", "Cannot select season: Missing seriesId or seasonId.")
            _uiState.update { it.copy(isLoading = false, errorMessage = "Invalid Season Data.") }
        }
    }

    fun selectEpisode(episode: Episode) {
        // A missing number shows "?" and a missing title "Episode N/A", e.g. number 3 with no
        // title gives "3: Episode N/A".
        val overlayText = "${episode.episodeNumber ?: '?'}: ${episode.title ?: "Episode N/A"}"

        _uiState.update {
            it.copy(
                selectedEpisode = episode,
                episodeOverlayText = overlayText
            )
        }

        // Every selection starts its own five-second timer.
        viewModelScope.launch {
            delay(5000)
            // Clears the overlay only if the same episode and text are still shown, so an earlier
            // timer cannot hide a later selection's overlay.
            _uiState.update { currentState ->
                if (currentState.selectedEpisode?.id == episode.id && currentState.episodeOverlayText == overlayText) {
                    currentState.copy(episodeOverlayText = null)
                } else {
                    currentState
                }
            }
        }
        Log.d("SeriesDetailViewModel", "Episode selected: ${episode.title}")
    }

    fun getEpisodeUrl(episode: Episode): String {
        // Missing id or extension fall back to "0" and an empty string.
        val episodeId = episode.id ?: "0"
        val ext = episode.containerExtension ?: ""
        // Trailing slashes are trimmed from the server URL so exactly one slash precedes "series".
        return "${Credentials.currentServerUrl.trimEnd('/')}/series/${Credentials.USERNAME}/${Credentials.PASSWORD}/$episodeId.$ext"
    }

    fun restoreEpisodeDownloadState(context: Context, episode: Episode) {
        val episodeId = episode.id ?: return
        // An episode already tracked in this view model keeps its current state.
        if (_episodeDownloadStates.value.containsKey(episodeId)) return

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("movie_data", Context.MODE_PRIVATE)
        // A saved URI counts only if its file still exists; otherwise the active-download check
        // below runs.
        val downloadedUri = loadDownloadedEpisodeUri(prefs, episodeId)
            ?.takeIf { downloadedEpisodeFileExists(appContext, it) }

        if (downloadedUri != null) {
            updateEpisodeDownloadState(
                episodeId,
                EpisodeDownloadUiState(
                    progress = 100,
                    downloadedUri = downloadedUri,
                    isComplete = true
                )
            )
            return
        }

        // A download id saved by the queue worker means a download may still be running, so
        // polling resumes.
        val activeDownloadId = loadActiveEpisodeDownloadId(prefs, episodeId)
        if (activeDownloadId != null) {
            monitorEpisodeDownload(appContext, initialSeries, episode, activeDownloadId)
        }
    }

    fun startEpisodeDownload(
        context: Context,
        series: Series,
        episode: Episode,
        episodeUrl: String,
        subPath: String = "TVplus/Series"
    ) {
        val episodeId = episode.id ?: return
        val state = _episodeDownloadStates.value[episodeId]
        // Queued, running and finished episodes are not queued again; failed or reset ones can be.
        if (state?.isInProgress == true) return
        if (state?.isQueued == true) return
        if (state?.isComplete == true) return

        val appContext = context.applicationContext
        // The application context is stored because a queued item can outlive the screen that
        // asked for it.
        queuedEpisodeDownloads.addLast(
            QueuedEpisodeDownload(
                context = appContext,
                series = series,
                episode = episode,
                episodeUrl = episodeUrl,
                subPath = subPath
            )
        )
        updateEpisodeDownloadState(episodeId, EpisodeDownloadUiState(isQueued = true))
        Toast.makeText(appContext, "Episode added to download queue.", Toast.LENGTH_SHORT).show()
        // Returns at once if another download is running; this entry then waits its turn.
        startNextQueuedEpisodeDownload()
    }

    fun cancelEpisodeDownload(context: Context, episode: Episode) {
        val episodeId = episode.id ?: return
        val state = _episodeDownloadStates.value[episodeId] ?: return
        // Only queued or running downloads can be cancelled.
        if (!state.isInProgress && !state.isQueued) return

        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("movie_data", Context.MODE_PRIVATE)
        // Drops the episode from the queue whether or not it has started.
        queuedEpisodeDownloads.removeAll { it.episode.id == episodeId }
        state.downloadId?.let { downloadId ->
            runCatching {
                appContext.getSystemService(DownloadManager::class.java)?.remove(downloadId)
            }
        }
        episodeDownloadJobs.remove(episodeId)?.cancel()
        clearActiveEpisodeDownloadId(prefs, episodeId)
        // An empty state puts the episode back to "not downloaded".
        updateEpisodeDownloadState(episodeId, EpisodeDownloadUiState())
        Toast.makeText(appContext, "Episode download cancelled.", Toast.LENGTH_SHORT).show()
        // Frees the single download slot for the next queued episode.
        startNextQueuedEpisodeDownload()
    }

    fun resetEpisodeDownloadFailure(episode: Episode) {
        val episodeId = episode.id ?: return
        if (_episodeDownloadStates.value[episodeId]?.isFailed != true) return
        updateEpisodeDownloadState(episodeId, EpisodeDownloadUiState())
    }

    internal fun startNextQueuedEpisodeDownload() {
        viewModelScope.launch {
            startNextQueuedEpisodeDownloadInternal()
        }
    }

    private suspend fun startNextQueuedEpisodeDownloadInternal() {
        // The one-at-a-time rule: any running download stops this worker, and its queued item
        // stays queued.
        if (_episodeDownloadStates.value.values.any { it.isInProgress }) return

        while (queuedEpisodeDownloads.isNotEmpty()) {
            val next = queuedEpisodeDownloads.removeFirst()
            // Items without an id or already complete are skipped without touching their state.
            val episodeId = next.episode.id ?: continue
            if (_episodeDownloadStates.value[episodeId]?.isComplete == true) continue
            // The episode counts as in progress while a server is picked, so a second worker waits
            // and a cancel made meanwhile is seen below.
            updateEpisodeDownloadState(episodeId, EpisodeDownloadUiState(isInProgress = true))

            val prefs = next.context.getSharedPreferences("movie_data", Context.MODE_PRIVATE)
            // Swaps the server part of the stored URL for each candidate server: an episodeUrl of
            // current server plus "/series/u/p/5.mkv" becomes each candidate plus that path.
            val candidateUrls = buildServerUrlCandidates { serverUrl ->
                val path = next.episodeUrl.substringAfter(
                    Credentials.currentServerUrl.trimEnd('/')
                )
                serverUrl.trimEnd('/') + path
            }.ifEmpty { listOf(next.episodeUrl) }
            // A speed test is run only when there is more than one server to choose from.
            val downloadUrl = if (candidateUrls.size > 1) selectFastestDownloadUrl(candidateUrls) else candidateUrls.first()
            // Cancelled while the server was picked: the cancel has already started the next worker.
            if (_episodeDownloadStates.value[episodeId]?.isInProgress != true) return

            val downloadId = enqueueEpisodeDownload(next.context, next.episode, downloadUrl, next.subPath)
            // A failed enqueue marks the episode failed and the loop goes on to the next queued
            // item.
            if (downloadId == null) {
                updateEpisodeDownloadState(
                    episodeId,
                    EpisodeDownloadUiState(isFailed = true, errorMessage = "Failed to start episode download.")
                )
                continue
            }

            // Saved before polling so restoreEpisodeDownloadState can resume this download later.
            saveActiveEpisodeDownloadId(prefs, episodeId, downloadId)
            monitorEpisodeDownload(next.context, next.series, next.episode, downloadId)
            // Only one download is started per call.
            break
        }
    }

    private fun monitorEpisodeDownload(context: Context, series: Series, episode: Episode, downloadId: Long) {
        val episodeId = episode.id ?: return
        // A running polling job for this episode is never duplicated.
        if (episodeDownloadJobs[episodeId]?.isActive == true) return

        // Stores the download id so cancelEpisodeDownload can remove it from the system download
        // service.
        updateEpisodeDownloadState(
            episodeId,
            EpisodeDownloadUiState(downloadId = downloadId, isInProgress = true)
        )

        // Runs the five-argument monitorEpisodeDownload in a job stored by episode id, so it can
        // be cancelled on its own.
        episodeDownloadJobs[episodeId] = viewModelScope.launch {
            monitorEpisodeDownload(context, downloadId, episodeId, series, episode)
        }
    }

    internal fun updateEpisodeDownloadState(episodeId: String, state: EpisodeDownloadUiState) {
        // Done inside update, so concurrent writers for different episodes do not lose each
        // other's entries.
        _episodeDownloadStates.update { current ->
            current + (episodeId to state)
        }
    }
}
