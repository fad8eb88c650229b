/*
 * Holds the movie browser's screen state in one StateFlow and fills it from a player API through
 * safeApiCall, which returns each request as a Result. On construction it loads favorites,
 * recently played entries and multi-audio movie ids from the repository on IO coroutines. It then
 * fetches categories, puts three custom categories in front of them and opens Recently Added.
 * Category lists are cached by category id under movieCacheLock and movie details by stream id.
 * Selecting a category, searching and toggling favorites all rewrite uiState.movies, while
 * moviesForCurrentCategory keeps the last category list so that clearing a search can restore it.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * CategoriesResultFetcher, CategoryMoviesUpdater, CategorySearch and ManifestQuickFetcher are
 * constructed with this instance, which gives them the client and the internal members below.
 */
class MoviesViewModel(
    internal val client: HttpClient,
    private val movieDataRepository: MovieDataRepository
) : ViewModel() {

    /**
     * onSearchQueryChanged cancels this before it starts another, so at most one global search it
     * launched is running at a time.
     */
    private var searchJob: Job? = null

    /**
     * The three custom ids never reach the server: fetchMoviesForCategory serves them from memory
     * or builds them locally, and isCustomCategoryId keeps them out of global search.
     */
    companion object {
        const val RECENTLY_ADDED_CATEGORY_ID = "RECENTLY_ADDED_CUSTOM"
        const val RECENTLY_PLAYED_CATEGORY_ID = "RECENTLY_PLAYED_CUSTOM"
        const val FAVORITES_CATEGORY_ID = "FAVORITES_CUSTOM"
        /**
         * Recently Added reads only the first five real categories, so with twelve real
         * categories, seven never contribute to it.
         */
        private const val RECENT_CATEGORIES_SAMPLE_COUNT = 5
        internal const val RECENT_MOVIES_TARGET_COUNT = 50
        /**
         * Caps the recently played list both when it is loaded and after each play, so the 51st
         * entry in sorted order is dropped.
         */
        private const val RECENT_PLAYED_TARGET_COUNT = 50
        /**
         * Default number of movies from the head of the list that one preScanVisibleMovies call
         * examines.
         */
        private const val PRE_SCAN_VISIBLE_MOVIES = 12
        /**
         * A manifest fetch still running after three seconds is abandoned, and fetchManifestQuick
         * yields null.
         */
        private const val PRE_SCAN_MANIFEST_TIMEOUT_MS = 3000L

        /**
         * Compared with the trimmed query, so " ab " counts as two characters and starts no global
         * search.
         */
        private const val MIN_GLOBAL_QUERY_LENGTH = 3
        internal const val MAX_GLOBAL_RESULTS = 200
    }

    /**
     * Starts with isLoadingCategories set, so the first state already shows category loading
     * before init's fetch begins. It is internal, so objects given this view model can read and
     * update it.
     */
    internal val _uiState = MutableStateFlow(MoviesUiState(isLoadingCategories = true))
    val uiState = _uiState.asStateFlow()

    // --- STATE FOR FAVORITES AND RECENTLY PLAYED ---
    private val _favorites = MutableStateFlow<List<Movie>>(emptyList())
    val favorites = _favorites.asStateFlow()
    /**
     * Set alongside _favorites every time, so isFavorite is a set lookup instead of a list scan.
     */
    private val _favoriteIds = MutableStateFlow<Set<Int>>(emptySet())
    val favoriteIds = _favoriteIds.asStateFlow()
    /**
     * Entries are kept sorted and capped at RECENT_PLAYED_TARGET_COUNT; _recentlyPlayedIds mirrors
     * their stream ids.
     */
    private val _recentlyPlayed = MutableStateFlow<List<RecentlyPlayedEntry>>(emptyList())
    private val _recentlyPlayedIds = MutableStateFlow<Set<Int>>(emptySet())
    val recentlyPlayedIds = _recentlyPlayedIds.asStateFlow()
    /**
     * Stream ids found to have more than one distinct audio rendition; persisted through the
     * repository and merged with the stored ids on load.
     */
    private val _multiAudioMovieIds = MutableStateFlow<Set<Int>>(emptySet())
    val multiAudioMovieIds = _multiAudioMovieIds.asStateFlow()

    // --- STATE FOR SEARCH AND LIST MANAGEMENT ---
    private var moviesForCurrentCategory: List<Movie> = emptyList()
    /**
     * Filled on the first successful fetch of a category and reused by later selections and by
     * Recently Added; accessed under movieCacheLock.
     */
    internal val categoryMoviesCache = mutableMapOf<String, List<Movie>>()
    /**
     * Only successful detail fetches are stored, so a failed lookup is tried again on the next
     * call.
     */
    private val movieDetailsCache = mutableMapOf<Int, Movie>()
    internal val movieCacheLock = Any()
    /**
     * Ids whose scan has finished, with either result, or that are already known as multi-audio;
     * each id is scanned at most once per view model.
     */
    private val preScannedMovieIds = mutableSetOf<Int>()
    /**
     * Ids with a scan running now; together with the set above it is read and written only under
     * preScanLock.
     */
    private val preScanInFlightMovieIds = mutableSetOf<Int>()
    private val preScanLock = Any()

    /**
     * Favorites and recently played counts come out right in either order: if those loads finish
     * first, fetchMovieCategories reads their sizes; if they finish later, the update*Count
     * methods patch the category rows.
     */
    init {
        loadFavorites()
        loadRecentlyPlayed()
        loadMultiAudioMovieIds()
        fetchMovieCategories()
    }

    // --- REPOSITORY-BACKED IMPLEMENTATION ---

    private fun loadMultiAudioMovieIds() {
        viewModelScope.launch(Dispatchers.IO) {
            val ids = movieDataRepository.loadMultiAudioMovieIds()
            // Ids marked while the stored ones were loading are kept.
            _multiAudioMovieIds.update { ids + it }
            // Marking the stored ids as scanned keeps preScanVisibleMovies from fetching manifests
            // for them again.
            synchronized(preScanLock) {
                preScannedMovieIds += ids
            }
        }
    }

    fun markMovieHasMultipleAudio(streamId: Int) {
        // Non-positive stream ids are ignored, the same rule preScanVisibleMovies applies.
        if (streamId <= 0) return
        _multiAudioMovieIds.update { it + streamId }
        // Recording the id as scanned here stops any later pre-scan of this movie.
        synchronized(preScanLock) {
            preScannedMovieIds += streamId
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The latest published set is persisted, so a save that runs late never writes an older one.
            synchronized(preScanLock) { movieDataRepository.saveMultiAudioMovieIds(_multiAudioMovieIds.value) }
        }
    }

    /**
     * The call lambda receives a URL string to request, and callers such as getMovieDetails use
     * that argument rather than the URL they built.
     */
    internal suspend fun <T> safeApiCall(url: String, call: suspend (String) -> T): Result<T> {
        return safeApiCallAcrossServers(url, call)
    }

    private fun loadFavorites() {
        viewModelScope.launch(Dispatchers.IO) {
            val loadedFavorites = movieDataRepository.loadFavorites()
            _favorites.value = loadedFavorites
            _favoriteIds.value = loadedFavorites.map { it.streamId }.toSet()
            // Patches the Favorites row only if categories already exist; otherwise
            // fetchMovieCategories reads the size itself.
            updateFavoritesCount(loadedFavorites.size)
        }
    }

    private fun loadRecentlyPlayed() {
        viewModelScope.launch(Dispatchers.IO) {
            // Sorted by sortLoadedRecentlyPlayed first, so the take keeps the first fifty in that
            // order.
            val loaded = sortLoadedRecentlyPlayed(movieDataRepository.loadRecentlyPlayed())
                .take(RECENT_PLAYED_TARGET_COUNT)
            _recentlyPlayed.value = loaded
            _recentlyPlayedIds.value = loaded.map { it.movie.streamId }.toSet()
            updateRecentlyPlayedCount(loaded.size)
        }
    }

    /**
     * Rewrites only the row whose id is FAVORITES_CATEGORY_ID. Before categories load, the list is
     * empty and nothing changes.
     */
    private fun updateFavoritesCount(count: Int) {
        _uiState.update { currentState ->
            val updatedCategories = currentState.categories.map {
                if (it.categoryId == FAVORITES_CATEGORY_ID) it.copy(movieCount = count) else it
            }
            currentState.copy(categories = updatedCategories)
        }
    }

    private fun updateRecentlyPlayedCount(count: Int) {
        _uiState.update { currentState ->
            val updatedCategories = currentState.categories.map {
                if (it.categoryId == RECENTLY_PLAYED_CATEGORY_ID) it.copy(movieCount = count) else it
            }
            currentState.copy(categories = updatedCategories)
        }
    }

    fun isFavorite(movie: Movie): Boolean {
        return _favoriteIds.value.contains(movie.streamId)
    }

    fun isMovieRecentlyPlayed(movie: Movie): Boolean = _recentlyPlayedIds.value.contains(movie.streamId)

    /**
     * Matches by streamId, so a Movie with the same id but different fields removes the stored
     * favorite rather than adding a second one. New favorites go to the end of the list.
     */
    fun toggleFavorite(movie: Movie) {
        val currentFavorites = _favorites.value.toMutableList()
        if (currentFavorites.any { it.streamId == movie.streamId }) {
            currentFavorites.removeAll { it.streamId == movie.streamId }
        } else {
            currentFavorites.add(movie)
        }

        _favorites.value = currentFavorites
        _favoriteIds.value = currentFavorites.map { it.streamId }.toSet()
        // The save gets this local list, which nothing changes later, so a following toggle cannot
        // alter what this save writes.
        viewModelScope.launch(Dispatchers.IO) {
            movieDataRepository.saveFavorites(currentFavorites)
        }
        updateFavoritesCount(currentFavorites.size)

        // When Favorites is open, the visible list and moviesForCurrentCategory both change, so
        // clearing a search later shows the new set.
        if (_uiState.value.selectedCategory?.categoryId == FAVORITES_CATEGORY_ID) {
            _uiState.update { it.copy(movies = currentFavorites) }
            moviesForCurrentCategory = currentFavorites
        }
    }

    // --- CORE DATA FETCHING LOGIC ---

    private fun fetchMovieCategories() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingCategories = true, errorMessage = null) }
            // Without loaded credentials the URL is blank, and safeApiCall reports the failure.
            val url = runCatching { "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_vod_categories" }.getOrDefault("")

            // The fetcher's invoke is passed as the call, so it receives the URL that safeApiCall
            // supplies.
            safeApiCall(url, CategoriesResultFetcher(this@MoviesViewModel)::invoke)
                .onSuccess { fetchedCategories ->
                    try {
                        val favoritesCount = _favorites.value.size
                        val recentlyPlayedCount = _recentlyPlayed.value.size
                        // Starts at zero; fetchMoviesForCategory writes its real count once its
                        // movies load.
                        val recentlyAddedCategory = MovieCategory(RECENTLY_ADDED_CATEGORY_ID, "RECENTLY ADDED", 0)
                        val customCategories = listOf(
                            recentlyAddedCategory,
                            MovieCategory(RECENTLY_PLAYED_CATEGORY_ID, "RECENTLY PLAYED", recentlyPlayedCount),
                            MovieCategory(FAVORITES_CATEGORY_ID, "FAVORITES", favoritesCount)
                        )
                        // The custom categories come first, in the order Recently Added, Recently
                        // Played, Favorites, so real categories start at index three.
                        val categoriesWithCustomOnes = customCategories + fetchedCategories

                        _uiState.update { it.copy(categories = categoriesWithCustomOnes, isLoadingCategories = false, categoriesLoaded = true) }

                        // Runs in a child coroutine, so opening Recently Added below does not wait
                        // for it.
                        launch { CategoryMoviesUpdater(fetchedCategories, this@MoviesViewModel)() }
                        // Opens Recently Added as the first selected category.
                        fetchMoviesForCategory(recentlyAddedCategory)
                    } catch (e: Exception) {
                        _uiState.update { state -> state.copy(isLoadingCategories = false, errorMessage = "Failed to process movie categories: ${e.message}") }
                    }
                }
                .onFailure {
                    _uiState.update { state -> state.copy(isLoadingCategories = false, errorMessage = "Failed to load movie categories from all servers.") }
                }
        }
    }

    fun logMoviePlayed(movie: Movie) {
        // Runs on the main thread, so two movies started in quick succession update the list in turn.
        viewModelScope.launch {
            val updatedList = _recentlyPlayed.value.toMutableList()
            val now = System.currentTimeMillis()

            // Removing the movie's earlier entry first keeps one entry per movie, carrying the new
            // timestamp.
            updatedList.removeAll { it.movie.streamId == movie.streamId }
            updatedList.add(RecentlyPlayedEntry(movie, now))
            // The new entry is appended before sorting, so the order comes from
            // sortLoggedRecentlyPlayed and not from insertion.
            val trimmed = sortLoggedRecentlyPlayed(updatedList)
                .take(RECENT_PLAYED_TARGET_COUNT)

            _recentlyPlayed.value = trimmed
            _recentlyPlayedIds.value = trimmed.map { it.movie.streamId }.toSet()
            movieDataRepository.saveRecentlyPlayed(trimmed)
            updateRecentlyPlayedCount(trimmed.size)

            // Only a Recently Played view already on screen is refreshed in place.
            if (_uiState.value.selectedCategory?.categoryId == RECENTLY_PLAYED_CATEGORY_ID) {
                val moviesToShow = trimmed.map { it.movie }
                _uiState.update { it.copy(movies = moviesToShow) }
                moviesForCurrentCategory = moviesToShow
            }
        }
    }


    /**
     * A cache hit returns at once. On any failure the original movie comes back unchanged and
     * nothing is cached.
     */
    suspend fun getMovieDetails(movie: Movie): Movie {
        synchronized(movieCacheLock) {
            movieDetailsCache[movie.streamId]?.let { return it }
        }

        val url = "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_vod_info&vod_id=${movie.streamId}"

        // The lock is not held across the request, so two concurrent calls for one id can both
        // fetch, and the later write to the cache wins.
        return safeApiCall(url) { urlAcrossServers ->
            client.get(urlAcrossServers).body<VodInfoResponse>()
        }.map { vodInfoResponse ->
            val vodInfo = vodInfoResponse.info
            // The movie's own trimmed, non-blank extension wins. For example, " " becomes null and
            // the server's "mkv" is used. Rating falls back to the old value when the server's is
            // null, while the other detail fields are overwritten, nulls included.
            val updatedMovie = movie.copy(
                containerExtension = movie.containerExtension?.trim()?.ifBlank { null }
                    ?: vodInfoResponse.movieData?.containerExtension?.trim()?.ifBlank { null },
                rating = vodInfo.rating ?: movie.rating,
                plot = vodInfo.plot,
                duration = vodInfo.duration,
                releaseDate = vodInfo.releaseDate,
                director = vodInfo.director,
                genre = vodInfo.genre,
                actors = vodInfo.actors
            )
            synchronized(movieCacheLock) {
                movieDetailsCache[movie.streamId] = updatedMovie
            }
            updatedMovie
        }.getOrDefault(movie)
    }

    fun fetchMoviesForCategory(category: MovieCategory) {
        viewModelScope.launch {
            // Clears the list and the search query before any loading, so an earlier search result
            // never shows under the new category.
            _uiState.update { it.copy(selectedCategory = category, movies = emptyList(), isLoadingMovies = true, errorMessage = null, searchQuery = "") }

            val result: Result<List<Movie>> = try {
                when (category.categoryId) {
                    RECENTLY_ADDED_CATEGORY_ID -> {
                        // Real categories are taken from the current state, in server order.
                        val realCategories = _uiState.value.categories.filter {
                            it.categoryId != RECENTLY_ADDED_CATEGORY_ID &&
                                it.categoryId != RECENTLY_PLAYED_CATEGORY_ID &&
                                it.categoryId != FAVORITES_CATEGORY_ID
                        }
                        val sampleCategories = realCategories.take(RECENT_CATEGORIES_SAMPLE_COUNT)
                        val recentMovies = mutableListOf<Movie>()

                        // Categories are fetched one after another. A failed category is logged
                        // and skipped, so Recently Added still succeeds, possibly with an empty
                        // list, even if all five fail.
                        for (cat in sampleCategories) {
                            val cachedMovies = synchronized(movieCacheLock) { categoryMoviesCache[cat.categoryId] }
                            if (cachedMovies != null) {
                                recentMovies += cachedMovies
                                continue
                            }

                            val url = "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_vod_streams&category_id=${cat.categoryId}"
                            safeApiCall(url) { getFetchedMovies(it) }
                                .onSuccess { fetchedMovies ->
                                    synchronized(movieCacheLock) {
                                        categoryMoviesCache[cat.categoryId] = fetchedMovies
                                    }
                                    recentMovies += fetchedMovies
                                }
                                .onFailure {
                                    Log.w("MoviesViewModel", "Skipping category ${cat.categoryName} after all server attempts failed.")
                                }
                        }
                        // Fully qualified because the local recentMovies list shadows the
                        // top-level function; the combining work runs on Dispatchers.Default, off
                        // the main thread.
                        Result.success(withContext(Dispatchers.Default) {
                            app.tvplus.streaming.recentMovies(recentMovies)
                        })
                    }
                    // Both custom lists come straight from memory and are never put in
                    // categoryMoviesCache.
                    RECENTLY_PLAYED_CATEGORY_ID -> Result.success(_recentlyPlayed.value.map { it.movie })
                    FAVORITES_CATEGORY_ID -> Result.success(_favorites.value)
                    else -> {
                        // For a real category, a cache hit skips the network; only a successful
                        // fetch is cached, so a failure is retried on the next selection.
                        val cachedMovies = synchronized(movieCacheLock) { categoryMoviesCache[category.categoryId] }
                        if (cachedMovies != null) {
                            Result.success(cachedMovies)
                        } else {
                            val url = "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}&action=get_vod_streams&category_id=${category.categoryId}"
                            val fetched = safeApiCall(url) { getResultMovies(it) }
                            if (fetched.isSuccess) {
                                synchronized(movieCacheLock) {
                                    categoryMoviesCache[category.categoryId] = fetched.getOrThrow()
                                }
                            }
                            fetched
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while building the result becomes a failure, which is
                // reported below like a server failure.
                Result.failure(e)
            }

            // A category that is no longer selected leaves the list alone.
            if (_uiState.value.selectedCategory?.categoryId != category.categoryId) return@launch
            result
                .onSuccess { movies ->
                    moviesForCurrentCategory = movies
                    // The opened category's count becomes its list size, which also fills in
                    // Recently Added's initial zero.
                    val updatedCategories = _uiState.value.categories.map { if (it.categoryId == category.categoryId) it.copy(movieCount = movies.size) else it }
                    // allMovies collects every loaded movie once per streamId. For example, [1, 2]
                    // plus movies [2, 3] appends only 3, giving [1, 2, 3].
                    _uiState.update { current ->
                        val existingIds = current.allMovies.map { it.streamId }.toSet()
                        val toAppend = movies.filter { it.streamId !in existingIds }
                        val updatedAll = (current.allMovies + toAppend).distinctBy { it.streamId }
                        current.copy(
                            movies = movies,
                            categories = updatedCategories,
                            allMovies = updatedAll,
                            isLoadingMovies = false
                        )
                    }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        // Leaves the movies cleared at the start, so a failed category shows an
                        // empty list with the error.
                        it.copy(
                            isLoadingMovies = false,
                            errorMessage = "Failed to load movies from all servers: ${throwable.message}"
                        )
                    }
                }
        }
    }

    private fun isCustomCategoryId(categoryId: String): Boolean =
        categoryId == RECENTLY_ADDED_CATEGORY_ID ||
        categoryId == RECENTLY_PLAYED_CATEGORY_ID ||
        categoryId == FAVORITES_CATEGORY_ID

    /**
     * Null means the category has not been fetched yet, which differs from an empty list.
     */
    internal fun getCachedMovies(categoryId: String): List<Movie>? {
        return synchronized(movieCacheLock) { categoryMoviesCache[categoryId] }
    }

    /**
     * Case-insensitive substring match on the name; a blank query returns the same list instance.
     */
    internal fun filterMovies(source: List<Movie>, query: String): List<Movie> {
        if (query.isBlank()) return source
        return source.filter { it.name.contains(query, ignoreCase = true) }
    }

    /**
     * Searches only the real categories. The aggregate list, seen-id set and last-update time are
     * shared with CategorySearch, and coroutineScope returns only after every coroutine it started
     * on the scope has finished.
     */
    private suspend fun searchMoviesAcrossCategories(
        query: String,
        onResultsUpdate: (List<Movie>) -> Unit
    ): List<Movie> {
        val categories = _uiState.value.categories.filter { !isCustomCategoryId(it.categoryId) }
        val aggregated = ArrayList<Movie>()
        val seenIds = HashSet<Int>()
        // A mutable long cell shared by reference with CategorySearch, starting at the time the
        // search begins.
        val lastEmitMillis = Ref.LongRef().apply { element = System.currentTimeMillis() }

        return coroutineScope {
            CategorySearch(
                categoriesToSearch = categories,
                allResults = aggregated,
                seenIds = seenIds,
                onResultsUpdate = onResultsUpdate,
                lastUpdateTime = lastEmitMillis,
                viewModel = this@MoviesViewModel,
                query = query
            ).search(this)
        }
    }

    // A blank query restores the current category's list; shorter queries don't trigger a global search.
    fun onSearchQueryChanged(query: String) {
        // The raw query is stored first, so the search field shows exactly what was typed even
        // when no search runs.
        _uiState.update { it.copy(searchQuery = query) }
        // Any earlier search is cancelled before the new query is handled, including when the new
        // query is blank or short.
        searchJob?.cancel()

        if (query.isBlank()) {
            // With no category selected, a blank query leaves the list as it is.
            if (_uiState.value.selectedCategory != null) {
                _uiState.update {
                    it.copy(
                        movies = moviesForCurrentCategory,
                        isLoadingMovies = false
                    )
                }
            }
        } else {
            val trimmedQuery = query.trim()
            if (trimmedQuery.length < MIN_GLOBAL_QUERY_LENGTH) {
                // Only the spinner is cleared; the list keeps whatever it showed before.
                _uiState.update { it.copy(isLoadingMovies = false) }
                return
            }

            _uiState.update { it.copy(isLoadingMovies = true, errorMessage = null) }
            searchJob = viewModelScope.launch {
                try {
                searchMoviesAcrossCategories(trimmedQuery) { results ->
                    if (_uiState.value.searchQuery.trim() == trimmedQuery) {
                        _uiState.update { current -> current.copy(movies = results) }
                    }
                }.also { finalResults ->
                    if (_uiState.value.searchQuery.trim() == trimmedQuery) {
                        _uiState.update { current -> current.copy(movies = finalResults, isLoadingMovies = false) }
                    }
                }
                } catch (e: CancellationException) {
                    // A cancelled search is superseded by a newer query; nothing to update.
                } catch (e: Exception) {
                    // Other failures are logged and the spinner is cleared, leaving the last
                    // partial results in place.
                    Log.e("MovieSearch", "Search job failed", e)
                    _uiState.update { current -> current.copy(isLoadingMovies = false) }
                }
            }
        }
    }

    /**
     * Reads only quoted attribute values. For example, NAME="English" yields "English", and a
     * missing attribute yields an empty string.
     */
    private fun extractHlsAttr(line: String, attrName: String): String {
        return Regex("$attrName=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
            .find(line)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
    }

    /**
     * Returns null when the three-second timeout expires or the fetch throws, so a slow or broken
     * server never fails the pre-scan.
     */
    private suspend fun fetchManifestQuick(url: String): String? {
        return try {
            withTimeoutOrNull(PRE_SCAN_MANIFEST_TIMEOUT_MS) {
                withContext(Dispatchers.IO) {
                    ManifestQuickFetcher(this@MoviesViewModel, url)()
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun hasMultipleAudioFromPlaylist(movie: Movie): Boolean {
        // distinct drops the second URL when the primary one is already that same .m3u8 address on
        // the current server.
        val candidates = listOf(
            getMovieUrl(movie),
            "${Credentials.currentServerUrl}/movie/${Credentials.USERNAME}/${Credentials.PASSWORD}/${movie.streamId}.m3u8"
        ).distinct()

        for (candidate in candidates) {
            // Only HLS playlists are examined; for example, an .mp4 candidate is skipped without a
            // request.
            if (!candidate.contains(".m3u8", ignoreCase = true)) continue
            val manifest = fetchManifestQuick(candidate) ?: continue
            // A response without the #EXTM3U tag is not treated as a playlist.
            if (!manifest.contains("#EXTM3U", ignoreCase = true)) continue

            // Each audio rendition line becomes a key built from five lowercased attributes, so
            // two renditions that differ only in LANGUAGE, "en" and "es", count as two.
            val audioKeys = manifest.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("#EXT-X-MEDIA", ignoreCase = true) && it.contains("TYPE=AUDIO", ignoreCase = true) }
                .mapNotNull { line ->
                    val language = extractHlsAttr(line, "LANGUAGE").lowercase()
                    val name = extractHlsAttr(line, "NAME").lowercase()
                    val groupId = extractHlsAttr(line, "GROUP-ID").lowercase()
                    val channels = extractHlsAttr(line, "CHANNELS").lowercase()
                    val uri = extractHlsAttr(line, "URI").lowercase()
                    val key = "$language|$name|$groupId|$channels|$uri"
                    // A line with none of the five attributes yields "||||" and is dropped, so it
                    // cannot count as a track.
                    if (key == "||||") null else key
                }
                .toSet()

            // More than one distinct key means multiple audio; identical renditions collapse to
            // one key in the set.
            if (audioKeys.size > 1) {
                return true
            }
        }
        return false
    }

    fun preScanVisibleMovies(movies: List<Movie>, maxToScan: Int = PRE_SCAN_VISIBLE_MOVIES) {
        if (movies.isEmpty()) return

        movies.take(maxToScan).forEach { movie ->
            val streamId = movie.streamId
            if (streamId <= 0) return@forEach

            // Checking and claiming the id under one lock stops a second call, made while the
            // first scan runs, from launching a duplicate scan.
            val shouldScan = synchronized(preScanLock) {
                when {
                    _multiAudioMovieIds.value.contains(streamId) -> false
                    preScannedMovieIds.contains(streamId) -> false
                    preScanInFlightMovieIds.contains(streamId) -> false
                    else -> {
                        preScanInFlightMovieIds += streamId
                        true
                    }
                }
            }

            if (!shouldScan) return@forEach

            // Each claimed movie is scanned in its own IO coroutine, so the loop returns without
            // waiting for any manifest.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    if (hasMultipleAudioFromPlaylist(movie)) {
                        markMovieHasMultipleAudio(streamId)
                    }
                } finally {
                    // Runs on success, on a single-track result and on failure alike, so every
                    // claimed id is released and never scanned again.
                    synchronized(preScanLock) {
                        preScanInFlightMovieIds -= streamId
                        preScannedMovieIds += streamId
                    }
                }
            }
        }
    }

    // --- URL BUILDERS ---

    private fun resolveMovieExtension(movie: Movie): String {
        // For example, " .MKV " becomes "MKV"; null or blank becomes "mp4", and a value with other
        // characters, such as "m3u8?x", also falls back to "mp4".
        return movie.containerExtension
            ?.trim()
            ?.removePrefix(".")
            .orEmpty()
            .ifBlank { "mp4" }
            .takeIf { it.matches(Regex("^[A-Za-z0-9]+$")) } ?: "mp4"
    }

    /**
     * Returns an empty list for a non-positive stream id or blank credentials; otherwise
     * buildServerUrlCandidates gets a builder that puts each base URL in front of the movie path.
     */
    fun buildMovieUrlCandidates(movie: Movie): List<String> {
        return try {
            if (movie.streamId <= 0) return emptyList()
            val username = Credentials.USERNAME.trim()
            val password = Credentials.PASSWORD.trim()
            if (username.isBlank() || password.isBlank()) return emptyList()

            val ext = resolveMovieExtension(movie)
            buildServerUrlCandidates { baseUrl ->
                "$baseUrl/movie/$username/$password/${movie.streamId}.$ext"
            }
        } catch (e: Exception) {
            Log.e("MoviesViewModel", "Failed to build movie URL for streamId=${movie.streamId}", e)
            emptyList()
        }
    }

    /**
     * Returns the first candidate, or an empty string when there is none, which
     * hasMultipleAudioFromPlaylist then skips because it has no .m3u8.
     */
    fun getMovieUrl(movie: Movie): String {
        return buildMovieUrlCandidates(movie).firstOrNull().orEmpty()
    }
}
