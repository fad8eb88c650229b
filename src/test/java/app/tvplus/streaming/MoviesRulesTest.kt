package app.tvplus.streaming

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.IptvPanelStub

/** The rules the Movies jobs rest on: recently-played order, search threshold, failures, ETA. */
@RunWith(RobolectricTestRunner::class)
class MoviesRulesTest {
    private val repository = MovieDataRepository(ApplicationProvider.getApplicationContext())

    @After
    fun signOut() = Credentials.clear()

    /**
     * Throws IllegalStateException through check once 10 s of wall time pass without the condition
     * becoming true.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun movie(id: Int) = Movie(id, "Movie $id", "")

    private fun loadedViewModel(): MoviesViewModel {
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder(IptvPanelStub.start())), "AABBCCDDEEFF") }
        val viewModel = MoviesViewModel(NetworkModule.provideHttpClient(), repository)
        waitFor { viewModel.uiState.value.categoriesLoaded && !viewModel.uiState.value.isLoadingMovies }
        return viewModel
    }

    @Test
    fun recentlyPlayedIsNewestFirstOnLoadAndAfterPlayingAgain() {
        // Saved out of order with played times 100, 300 and 200, so newest first gives 2, 3, 1.
        repository.saveRecentlyPlayed(listOf(RecentlyPlayedEntry(movie(1), 100), RecentlyPlayedEntry(movie(2), 300), RecentlyPlayedEntry(movie(3), 200)))
        val viewModel = loadedViewModel()
        val recentlyPlayed = viewModel.uiState.value.categories.first { it.categoryId == MoviesViewModel.RECENTLY_PLAYED_CATEGORY_ID }
        viewModel.fetchMoviesForCategory(recentlyPlayed)
        waitFor { viewModel.uiState.value.movies.isNotEmpty() }
        assertEquals(listOf(2, 3, 1), viewModel.uiState.value.movies.map { it.streamId })

        viewModel.logMoviePlayed(movie(1))
        waitFor { viewModel.uiState.value.movies.first().streamId == 1 }
        assertEquals(listOf(1, 2, 3), viewModel.uiState.value.movies.map { it.streamId })
        // Playing 1 again moves it to the front of both the shown list and the stored one, with no
        // second entry for it.
        assertEquals(listOf(1, 2, 3), repository.loadRecentlyPlayed().map { it.movie.streamId })
    }

    @Test
    fun aSlowerEarlierCategoryLoadDoesNotReplaceTheChosenOne() {
        // Saved before the view model exists, so Favourites holds movie 7 from the start.
        repository.saveFavorites(listOf(movie(7)))
        val slowPanel = testClient { request ->
            when (request.url.parameters["action"]) {
                "get_vod_categories" -> respondJson("""[{"category_id":"1","category_name":"Drama"}]""")
                "get_vod_streams" -> { delay(500); respondJson("""[{"stream_id":1,"name":"Drama One","stream_icon":""}]""") }
                else -> respondJson("[]")
            }
        }
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://panel.test")), "AABBCCDDEEFF") }
        val viewModel = MoviesViewModel(slowPanel, repository)
        waitFor { viewModel.uiState.value.categoriesLoaded && viewModel.isFavorite(movie(7)) }
        // Recently added is still loading when Favourites is chosen.
        viewModel.fetchMoviesForCategory(viewModel.uiState.value.categories.first { it.categoryId == MoviesViewModel.FAVORITES_CATEGORY_ID })
        val until = System.currentTimeMillis() + 1_500
        waitFor { System.currentTimeMillis() > until }
        // After 1.5 s only movie 7 is shown, so Drama One from the slower load must have been
        // discarded.
        assertEquals(listOf(7), viewModel.uiState.value.movies.map { it.streamId })
    }

    @Test
    fun searchStartsAtThreeCharactersAndABlankQueryRestoresTheCategory() {
        val viewModel = loadedViewModel()
        val shown = viewModel.uiState.value.movies
        // Two letters once trimmed is below the threshold, so the list stays as it was; "wro" has
        // three and starts a search.
        viewModel.onSearchQueryChanged(" wr ")
        assertEquals(shown, viewModel.uiState.value.movies)
        viewModel.onSearchQueryChanged("wro")
        waitFor { !viewModel.uiState.value.isLoadingMovies }
        assertEquals(listOf("The Wrong Bus"), viewModel.uiState.value.movies.map { it.name })
        viewModel.onSearchQueryChanged("")
        // A blank query brings back the category's list without waiting for a load.
        assertEquals(shown, viewModel.uiState.value.movies)
    }

    @Test
    fun withoutCredentialsCategoriesFailWithAMessage() {
        // No credentials are loaded here, so the category load must fail and leave a non-blank
        // message.
        val viewModel = MoviesViewModel(NetworkModule.provideHttpClient(), repository)
        waitFor { !viewModel.uiState.value.isLoadingCategories }
        assertTrue(viewModel.uiState.value.errorMessage!!.isNotBlank())
        assertTrue(viewModel.uiState.value.categories.isEmpty())
    }

    @Test
    fun aDownloadWithNoUrlFailsAndShowsTheFailure() {
        val viewModel = loadedViewModel()
        val failed = mutableStateOf(false)
        val dialog = mutableStateOf(false)
        val id = mutableStateOf<Long?>(5L)
        runBlocking {
            startMovieDownload(
                viewModel, movie(0), ApplicationProvider.getApplicationContext(), "Movies", repository, mutableStateOf(true), id,
                dialog, failed, mutableStateOf(null), mutableStateOf(40), mutableStateOf(1L), mutableStateOf(2L), mutableStateOf(false)
            )
        }
        assertTrue(failed.value && dialog.value)
        // The download id starts at 5 and must be reset to null, with both the failed flag and the
        // dialog flag set.
        assertNull(id.value)
    }

    @Test
    fun etaFollowsTheAverageRateAndIsUnknownWithoutSize() {
        // 250 of 1000 after 5 s is 50 per second, so the remaining 750 take 15 s.
        assertEquals(15L, calculateDownloadEtaSeconds(250, 1_000, 5))
        // 999 per second with 1 left is a fraction of a second, which comes out as 1.
        assertEquals(1L, calculateDownloadEtaSeconds(999, 1_000, 1))
        assertEquals(0L, calculateDownloadEtaSeconds(1_000, 1_000, 9))
        // With nothing downloaded there is no rate, and with a zero total there is no size, so
        // both give null.
        assertNull(calculateDownloadEtaSeconds(0, 1_000, 5))
        assertNull(calculateDownloadEtaSeconds(500, 0, 5))
    }
}
