/*
 * Loads series categories and series lists from a player_api endpoint and publishes them to the UI
 * as one SeriesUiState flow. At creation it reads favorites and recently played entries from the
 * repository, then fetches the server categories and builds a list with three local categories
 * first. Selecting a category fills the series list, either from the local flows or from HTTP
 * calls that go through safeApiCall and parseSeriesList. A search of three or more trimmed
 * characters queries every server category in parallel and sends interim results to the list.
 * seriesForCurrentCategory keeps the last loaded category list so it can be restored when the
 * search is cleared, and late results are dropped by checking the selected category or the current
 * query.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString

/**
 * Holds UI state for browsing and searching series; client does the HTTP calls and
 * seriesDataRepository provides stored favorites and recently played entries.
 */
class SeriesViewModel(
    internal val client: HttpClient,
    private val seriesDataRepository: SeriesDataRepository
) : ViewModel() {

    /**
     * Starts with isLoading true because init begins fetching categories straight away.
     */
    internal val _uiState = MutableStateFlow(SeriesUiState(isLoading = true))
    val uiState: StateFlow<SeriesUiState> = _uiState.asStateFlow()
    private val _favorites = MutableStateFlow<List<Series>>(emptyList())
    val favorites: StateFlow<List<Series>> = _favorites.asStateFlow()
    /**
     * Newest-first entries capped at RECENT_PLAYED_TARGET_COUNT by loadRecentlyPlayed; only
     * isSeriesRecentlyPlayed and the recently played category read it.
     */
    private val _recentlyPlayed = MutableStateFlow<List<RecentlyPlayedSeriesEntry>>(emptyList())
    /**
     * The running global search, cancelled whenever the query changes so that only the newest
     * query can finish.
     */
    private var searchJob: Job? = null
    /**
     * Series of the selected category before any search filtering; onSearchQueryChanged puts it
     * back on screen when the query becomes blank.
     */
    private var seriesForCurrentCategory: List<Series> = emptyList()

    companion object {
        const val RECENTLY_ADDED_CATEGORY_ID = "SERIES_RECENTLY_ADDED_CUSTOM"
        const val RECENTLY_PLAYED_CATEGORY_ID = "SERIES_RECENTLY_PLAYED_CUSTOM"
        const val FAVORITES_CATEGORY_ID = "SERIES_FAVORITES_CUSTOM"
        private const val RECENT_SERIES_TARGET_COUNT = 50
        // fetchSeriesForCategory samples only this many server categories, the first ones in list
        // order, to build RECENTLY ADDED.
        private const val RECENT_CATEGORIES_SAMPLE_COUNT = 5
        private const val RECENT_PLAYED_TARGET_COUNT = 50
        // Trimmed queries shorter than this start no network search.
        private const val MIN_GLOBAL_QUERY_LENGTH = 3

        // Upper bound on the collected results of one global search, after removing duplicates by
        // seriesId.
        internal const val MAX_GLOBAL_RESULTS = 200
    }

    /**
     * The two local loads run on Dispatchers.IO while the category fetch runs in viewModelScope,
     * so either may finish first; the counts read when categories are built are corrected by
     * updateFavoritesCount and updateRecentlyPlayedCount if the local data arrives later.
     */
    init {
        reloadFavorites()
        loadRecentlyPlayed()
        fetchSeriesCategories()
    }
    /**
     * Hands safeApiCallAcrossServers the starting URL and a call that takes the URL to use;
     * callers in this class read only isSuccess and the value or exception of the returned Result.
     */
    internal suspend fun <T> safeApiCall(
        initialUrl: String,
        call: suspend (apiUrl: String) -> T
    ): Result<T> {
        return safeApiCallAcrossServers(initialUrl, call)
    }

    /**
     * True if any character is in the Arabic Unicode block U+0600 to U+06FF, so a name that mixes
     * Latin and Arabic letters counts as Arabic.
     */
    private fun isArabicCategory(categoryName: String): Boolean {
        return categoryName.any { char -> char.code in 0x0600..0x06FF }
    }

    /**
     * Never throws: a literal false, a blank body, a JSON object (an error reply) or a body that
     * fails to decode all give an empty list, so safeApiCall sees success with no series rather
     * than a failure. Logged content is cut to 100 characters plus "...".
     */
    internal fun parseSeriesList(jsonString: String, categoryName: String): List<Series> {
        val trimmed = jsonString.trim()

        if (trimmed.equals("false", ignoreCase = true) || trimmed.isBlank()) {
            return emptyList()
        }

        if (trimmed.startsWith("{")) {
            val snippet = if (trimmed.length > 100) trimmed.substring(0, 100) + "..." else trimmed
            Log.e("SeriesViewModel", "Category '$categoryName': Expected JSON array '[', but received object '{'. Likely an API error response. Content: $snippet")
            return emptyList()
        }

        return try {
            JsonParser.decodeFromString(ListSerializer(Series.serializer()), trimmed)
        } catch (e: Exception) {
            val snippet = if (trimmed.length > 100) trimmed.substring(0, 100) + "..." else trimmed
            Log.e("SeriesViewModel", "Category '$categoryName': Failed to parse list. Content: $snippet. Error: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * A blank query returns source itself; otherwise it keeps case-insensitive substring matches
     * on name, so "break" matches "Breaking Bad".
     */
    internal fun filterSeries(source: List<Series>, query: String): List<Series> {
        if (query.isBlank()) return source
        return source.filter { it.name.contains(query, ignoreCase = true) }
    }

    private fun isCustomCategoryId(categoryId: String): Boolean {
        return categoryId == RECENTLY_ADDED_CATEGORY_ID ||
            categoryId == RECENTLY_PLAYED_CATEGORY_ID ||
            categoryId == FAVORITES_CATEGORY_ID
    }

    /**
     * Starts one async per server category inside coroutineScope, so cancelling the search job
     * cancels every request. A failing category is logged and skipped, and the rest go on. Results
     * are deduplicated by seriesId and capped at MAX_GLOBAL_RESULTS. onResultsUpdate gets a copy
     * at most every 500 ms when new matches arrive, plus after every tenth finished category and
     * after the last one: with 25 categories, that is after 10, 20 and 25.
     */
    private suspend fun searchSeriesAcrossCategories(
        query: String,
        onResultsUpdate: (List<Series>) -> Unit
    ): List<Series> {
        val categories = _uiState.value.categories.filter { category ->
            !isCustomCategoryId(category.categoryId)
        }
        val resultsCollector = mutableListOf<Series>()
        // Guarded by the same lock as resultsCollector, so the same series found in two categories
        // is added once.
        val seenIds = mutableSetOf<Int>()
        // Starts at call time, so the first throttled update comes no sooner than 500 ms after the
        // search begins.
        var lastEmitTime = System.currentTimeMillis()

        return coroutineScope {
            val totalCategories = categories.size
            // Incremented in finally, so successful, failed and cancelled categories all count
            // toward the progress updates.
            val processedCategories = AtomicInteger(0)

            val jobs = categories.map { category ->
                async {
                    try {
                        // The category id is URL-encoded before it goes into the query string.
                        val encodedCategoryId = URLEncoder.encode(category.categoryId, "UTF-8")
                        val initialApiUrl = "${Credentials.currentServerUrl}/player_api.php" +
                            "?username=${Credentials.USERNAME}" +
                            "&password=${Credentials.PASSWORD}" +
                            "&action=get_series" +
                            "&category_id=$encodedCategoryId"

                        val result = safeApiCall(initialApiUrl) { apiUrl ->
                            val jsonString = client.get(apiUrl).body<String>()
                            parseSeriesList(jsonString, category.categoryName)
                        }

                        if (result.isSuccess) {
                            val filtered = filterSeries(result.getOrThrow(), query)

                            if (filtered.isNotEmpty()) {
                                synchronized(resultsCollector) {
                                    for (series in filtered) {
                                        // A full list takes nothing more, from this category or a later one.
                                        if (resultsCollector.size >= MAX_GLOBAL_RESULTS) break
                                        if (seenIds.add(series.seriesId)) {
                                            resultsCollector.add(series)
                                        }
                                    }

                                    // Throttle interim updates to the UI
                                    val now = System.currentTimeMillis()
                                    if (now - lastEmitTime >= 500) {
                                        lastEmitTime = now

                                        onResultsUpdate(resultsCollector.toList())
                                    }
                                }
                            }
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation still stops this coroutine instead of
                        // being logged as a category failure.
                        throw e
                    } catch (e: Exception) {
                        Log.e("SeriesSearch", "Failed to load series for category '${category.categoryName}'", e)
                    } finally {
                        val completed = processedCategories.incrementAndGet()
                        if (completed % 10 == 0 || completed == totalCategories) {
                            synchronized(resultsCollector) {
                                onResultsUpdate(resultsCollector.toList())
                            }
                        }
                    }
                }
            }

            // Category errors are caught inside each async, so awaitAll fails only on
            // cancellation.
            jobs.awaitAll()
            resultsCollector.toList()
        }
    }

    /**
     * Replaces the favorites flow and the FAVORITES count; if FAVORITES is selected it also
     * replaces the shown list and seriesForCurrentCategory, which overwrites any search results on
     * screen.
     */
    fun reloadFavorites() {
        viewModelScope.launch(Dispatchers.IO) {
            val storedFavorites = seriesDataRepository.loadFavorites()
            _favorites.value = storedFavorites
            updateFavoritesCount(storedFavorites.size)

            if (_uiState.value.selectedCategory?.categoryId == FAVORITES_CATEGORY_ID) {
                _uiState.update { currentState ->
                    currentState.copy(series = storedFavorites)
                }
                seriesForCurrentCategory = storedFavorites
            }
        }
    }

    /**
     * Keeps the 50 entries with the highest lastPlayedTimestamp, so 60 stored entries become the
     * newest 50.
     */
    fun loadRecentlyPlayed() {
        viewModelScope.launch(Dispatchers.IO) {
            val entries = seriesDataRepository.loadRecentlyPlayed()
                .sortedByDescending { it.lastPlayedTimestamp }
                .take(RECENT_PLAYED_TARGET_COUNT)

            _recentlyPlayed.value = entries
            updateRecentlyPlayedCount(entries.size)

            if (_uiState.value.selectedCategory?.categoryId == RECENTLY_PLAYED_CATEGORY_ID) {
                val series = entries.map { it.series }
                _uiState.update { it.copy(series = series) }
                seriesForCurrentCategory = series
            }
        }
    }

    /**
     * Changes only the FAVORITES entry; before categories are loaded the list is empty and nothing
     * changes.
     */
    private fun updateFavoritesCount(count: Int) {
        _uiState.update { state ->
            val updated = state.categories.map { category ->
                if (category.categoryId == FAVORITES_CATEGORY_ID) {
                    category.copy(count = count)
                } else {
                    category
                }
            }
            state.copy(categories = updated)
        }
    }

    /**
     * Same pattern as updateFavoritesCount, for the RECENTLY PLAYED entry.
     */
    private fun updateRecentlyPlayedCount(count: Int) {
        _uiState.update { state ->
            val updated = state.categories.map { category ->
                if (category.categoryId == RECENTLY_PLAYED_CATEGORY_ID) {
                    category.copy(count = count)
                } else {
                    category
                }
            }
            state.copy(categories = updated)
        }
    }

    /**
     * Matches by seriesId, so another instance of the same series counts as a favorite.
     */
    fun isFavorite(series: Series): Boolean {
        return _favorites.value.any { it.seriesId == series.seriesId }
    }

    fun isSeriesRecentlyPlayed(series: Series): Boolean {
        return _recentlyPlayed.value.any { it.series.seriesId == series.seriesId }
    }
    /**
     * Builds the category list as RECENTLY ADDED, RECENTLY PLAYED and FAVORITES, then server
     * categories with non-Arabic names before Arabic ones, and selects RECENTLY ADDED.
     */
    private fun fetchSeriesCategories() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            val initialApiUrl = Credentials.currentServerUrl + "/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_series_categories"

            val result = this@SeriesViewModel.safeApiCall(initialApiUrl) { apiUrl ->
                val response: String = client.get(apiUrl).body()
                try {
                    JsonParser.decodeFromString<List<SeriesCategory>>(response)
                } catch (e: Exception) {
                    // A parse error sets the error message and is rethrown so that it ends up in
                    // the Result instead of yielding categories.
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Failed to parse series categories.") }
                    throw e
                }
            }

            if (result.isSuccess) {
                try {
                    val actualCategories = result.getOrThrow()
                    val favCount = _favorites.value.size
                    val recentCount = _recentlyPlayed.value.size
                    // partition keeps server order inside each group, so sorting only moves Arabic
                    // categories to the end.
                    val (arabicCategories, nonArabicCategories) = actualCategories.partition { category ->
                        isArabicCategory(category.categoryName)
                    }
                    val sortedCategories = nonArabicCategories + arabicCategories
                    // Count starts at 0; fetchSeriesForCategory sets it to the number of series
                    // loaded.
                    val recentlyAddedCategory = SeriesCategory(RECENTLY_ADDED_CATEGORY_ID, "RECENTLY ADDED", count = 0)
                    val allCategories = listOf(
                        recentlyAddedCategory,
                        SeriesCategory(RECENTLY_PLAYED_CATEGORY_ID, "RECENTLY PLAYED", count = recentCount),
                        SeriesCategory(FAVORITES_CATEGORY_ID, "FAVORITES", count = favCount)
                    ) + sortedCategories
                    // isLoadingCounts is raised here for the count updater launched below.
                    _uiState.update { it.copy(categories = allCategories, isLoading = false, isCategoriesLoaded = true, isLoadingCounts = true) }
                    fetchSeriesForCategory(recentlyAddedCategory)
                    // A child of this coroutine; the updater gets the server categories in their
                    // original order, not the sorted list.
                    launch {
                        // Fill in the series count of each server category in the background
                        SeriesCategoryCountUpdater(actualCategories, this@SeriesViewModel).update()
                    }
                } catch (e: Exception) {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Failed to process series categories: ${e.message}") }
                }
            } else {
                _uiState.update { it.copy(isLoading = false, errorMessage = "Failed to load series categories from all servers.") }
            }
        }
    }

    /**
     * Selecting a category clears the list and the search query first. Results are applied only if
     * the category is still selected when they arrive, so quick switching cannot show an older
     * category's series.
     */
    fun fetchSeriesForCategory(category: SeriesCategory) {
        viewModelScope.launch {
            _uiState.update { it.copy(selectedCategory = category, series = emptyList(), isLoadingResults = true, errorMessage = null, searchQuery = "") }

            val result: Result<List<Series>> = try {
                when (category.categoryId) {

                    RECENTLY_ADDED_CATEGORY_ID -> {

                        // Same test as isCustomCategoryId, so only server categories are sampled.
                        val allActualCategories = _uiState.value.categories.filter { it.categoryId !in listOf(RECENTLY_ADDED_CATEGORY_ID, RECENTLY_PLAYED_CATEGORY_ID, FAVORITES_CATEGORY_ID) }
                        val sampleCategories = allActualCategories.take(RECENT_CATEGORIES_SAMPLE_COUNT)
                        val collectedSeries = mutableListOf<Series>()

                        // Fetched one after another; a category that fails is logged and skipped,
                        // and the rest still count.
                        for (cat in sampleCategories) {

                            val encodedCategoryId = URLEncoder.encode(cat.categoryId, "UTF-8")
                            val initialApiUrl = Credentials.currentServerUrl + "/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_series&category_id=$encodedCategoryId"

                            val apiCallResult = this@SeriesViewModel.safeApiCall(initialApiUrl) { apiUrl ->
                                val responseText = client.get(apiUrl).bodyAsText()
                                parseSeriesList(responseText, cat.categoryName)
                            }

                            if (apiCallResult.isSuccess) {
                                collectedSeries.addAll(apiCallResult.getOrThrow())
                            } else {
                                Log.w("SeriesViewModel", "Skipping sampling from category ${cat.categoryName} after all server attempts failed.")
                            }
                        }

                        // Sorts by lastModified read as an Int, with null or non-numeric values as
                        // 0, then keeps 50: values "20", "5" and null sort as 20, 5, null.
                        Result.success(
                            collectedSeries
                                .sortedByDescending { s -> s.lastModified?.toIntOrNull() ?: 0 }
                                .take(RECENT_SERIES_TARGET_COUNT)
                        )
                    }

                    RECENTLY_PLAYED_CATEGORY_ID -> {
                        val series = _recentlyPlayed.value.map { it.series }
                        Result.success(series)
                    }

                    FAVORITES_CATEGORY_ID -> {
                        Result.success(_favorites.value)
                    }

                    else -> {
                        val encodedCategoryId = URLEncoder.encode(category.categoryId, "UTF-8")
                        val initialApiUrl = Credentials.currentServerUrl + "/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_series&category_id=$encodedCategoryId"
                        this@SeriesViewModel.safeApiCall(initialApiUrl) { apiUrl ->
                            val responseText = client.get(apiUrl).bodyAsText()
                            parseSeriesList(responseText, category.categoryName)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown in the branches above becomes a failed Result and is shown
                // as an error below.
                Result.failure(e)
            }

            // A category that is no longer selected leaves the list alone.
            if (_uiState.value.selectedCategory?.categoryId != category.categoryId) return@launch
            if (result.isSuccess) {
                val series = result.getOrThrow()
                seriesForCurrentCategory = series
                // The selected category's count becomes the number loaded, so RECENTLY ADDED shows
                // at most 50.
                val updatedCategories = _uiState.value.categories.map {
                    if (it.categoryId == category.categoryId) it.copy(count = series.size) else it
                }
                _uiState.update { currentState ->
                    currentState.copy(
                        series = series,
                        categories = updatedCategories,
                        isLoadingResults = false
                    )
                }
            } else {
                _uiState.update {
                    it.copy(isLoadingResults = false, errorMessage = "Failed to load series from all servers: ${result.exceptionOrNull()?.message}")
                }
            }
        }
    }

    /**
     * The raw query is stored first; the trimmed form is what is searched and compared. A blank
     * query puts seriesForCurrentCategory back on screen. "  ab " trims to two characters, so
     * loading stops but the current list stays. "abc" starts a new search job.
     */
    fun onSearchQueryChanged(query: String) {
        _uiState.update { it.copy(searchQuery = query) }

        searchJob?.cancel()

        if (query.isBlank()) {

            // With no category selected yet there is no cached list to restore.
            if (_uiState.value.selectedCategory != null) {
                _uiState.update {
                    it.copy(
                        series = seriesForCurrentCategory,
                        isLoadingResults = false
                    )
                }
            }
        } else {

            val trimmedQuery = query.trim()
            if (trimmedQuery.length < MIN_GLOBAL_QUERY_LENGTH) {

                _uiState.update { it.copy(isLoadingResults = false) }
                return
            }

            _uiState.update { it.copy(isLoadingResults = true, errorMessage = null) }

            searchJob = viewModelScope.launch {
                try {

                    val searchResults = searchSeriesAcrossCategories(trimmedQuery) { interimResults ->

                        if (_uiState.value.searchQuery.trim() == trimmedQuery) {
                            _uiState.update { it.copy(series = interimResults) }
                        }
                    }

                    if (_uiState.value.searchQuery.trim() == trimmedQuery) {
                        _uiState.update {
                            it.copy(
                                series = searchResults,
                                isLoadingResults = false
                            )
                        }
                    }

                } catch (e: CancellationException) {
                    // Superseded by a newer query; nothing to update
                } catch (e: Exception) {
                    Log.e("SeriesSearch", "Search job failed", e)
                    // Clears the loading flag so the UI does not spin after an error.
                    _uiState.update { it.copy(isLoadingResults = false) }
                }
            }
        }
    }

    /**
     * Searches one server category for the query, leaving out the series already found.
     */
    internal suspend fun searchSeries(query: String, category: SeriesCategory, alreadyFound: List<Series>): List<Series> =
        coroutineScope { searchCategoryTask(this@SeriesViewModel, category, query) }
            .filter { found -> alreadyFound.none { it.seriesId == found.seriesId } }

    fun logFavoriteAdded(_series: Series) {

    }
}
