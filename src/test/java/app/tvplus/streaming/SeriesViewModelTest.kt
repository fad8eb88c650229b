/*
 * Exercises SeriesViewModel and SeriesDetailViewModel with a MockEngine client that answers every
 * request through SeriesPanel.answer, using its query parameters. Credentials granting one server
 * are loaded before each test and cleared after. The list view model is handed out only once its
 * categories and counts are loaded and no results are loading, so assertions read a settled
 * uiState. Downloads go through Robolectric's DownloadManager shadow: the tests set each request's
 * status and byte counts by hand, then settle lets the view model pick them up.
 */
package app.tvplus.streaming

import android.app.DownloadManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The series view models against a panel answered by MockEngine: categories, search, seasons, episodes, downloads. */
@RunWith(RobolectricTestRunner::class)
class SeriesViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The query is flattened into a name-to-value map, so answer can route on action, category_id
     * and series_id.
     */
    private val client = testClient { request ->
        respondJson(SeriesPanel.answer(request.url.parameters.names().associateWith { request.url.parameters[it] }))
    }

    @Before
    fun credentials() {
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://panel.test")), "AABBCCDDEEFF") }
    }

    @After
    fun clear() = Credentials.clear()

    /**
     * Waiting on all three flags keeps tests from reading counts or the recently added list while
     * a load is still filling them in.
     */
    private fun seriesViewModel() = SeriesViewModel(client, SeriesDataRepository(context)).also { vm ->
        settle("counts") { vm.uiState.value.isCategoriesLoaded && !vm.uiState.value.isLoadingCounts && !vm.uiState.value.isLoadingResults }
    }

    @Test
    fun categoriesStartWithTheLocalOnesThenServerOnesWithArabicLastAndCarryCounts() {
        val state = seriesViewModel().uiState.value
        // The three local categories come first, then the server's. The Arabic-named category 10
        // goes last, after 11 and 12, even though the server lists it first.
        assertEquals(
            listOf(SeriesViewModel.RECENTLY_ADDED_CATEGORY_ID, SeriesViewModel.RECENTLY_PLAYED_CATEGORY_ID, SeriesViewModel.FAVORITES_CATEGORY_ID, "11", "12", "10"),
            state.categories.map { it.categoryId }
        )
        // Counts are the sizes of the get_series lists: 2 for category 11, 2 for 12 and 1 for 10.
        assertEquals(listOf(2, 2, 1), state.categories.drop(3).map { it.count })
        // Recently added opens first: the sampled categories' series, newest last_modified first.
        assertEquals(SeriesViewModel.RECENTLY_ADDED_CATEGORY_ID, state.selectedCategory?.categoryId)
        // Series 3 appears twice because it is listed under both 11 and 12, and recently added
        // keeps both copies.
        assertEquals(listOf(3, 3, 2, 1, 4), state.series.map { it.seriesId })
    }

    @Test
    fun aSlowerEarlierCategoryLoadDoesNotReplaceTheChosenOne() {
        val slowClient = testClient { request ->
            val params = request.url.parameters.names().associateWith { request.url.parameters[it] }
            // Delaying only category 11 keeps the recently added sampling running while another
            // category is chosen.
            if (params["category_id"] == "11") delay(500)
            respondJson(SeriesPanel.answer(params))
        }
        // The seriesViewModel helper is not used here because it would wait for the slow load to
        // finish.
        val vm = SeriesViewModel(slowClient, SeriesDataRepository(context))
        settle("categories") { vm.uiState.value.isCategoriesLoaded }
        // Recently added is still sampling the slow category when Favourites is chosen.
        vm.fetchSeriesForCategory(vm.uiState.value.categories.first { it.categoryId == SeriesViewModel.FAVORITES_CATEGORY_ID })
        // 1.5 s of real time is three times the delay, so the slow load has ended before the
        // selection is checked; settle keeps the loopers running meanwhile.
        val until = System.currentTimeMillis() + 1_500
        settle("the earlier load") { System.currentTimeMillis() > until }
        assertEquals(SeriesViewModel.FAVORITES_CATEGORY_ID, vm.uiState.value.selectedCategory?.categoryId)
        // No favourites are stored in this test, so an empty list shows that the late recently
        // added result did not replace the chosen category.
        assertTrue(vm.uiState.value.series.isEmpty())
    }

    @Test
    fun aCategoryShowsItsSeriesAndSearchRunsAcrossCategoriesFromThreeCharacters() {
        val vm = seriesViewModel()
        val action = vm.uiState.value.categories.first { it.categoryId == "12" }
        vm.fetchSeriesForCategory(action)
        settle("category") { vm.uiState.value.selectedCategory == action && !vm.uiState.value.isLoadingResults }
        assertEquals(listOf(3, 4), vm.uiState.value.series.map { it.seriesId })

        // Below three characters, the query leaves the category's list as it is.
        vm.onSearchQueryChanged("sa")
        assertEquals(listOf(3, 4), vm.uiState.value.series.map { it.seriesId })
        vm.onSearchQueryChanged("saga")
        settle("search") { !vm.uiState.value.isLoadingResults }
        // Search covers every category and drops the duplicate series 3, leaving three entries:
        // Desert Saga, Saga of Fun and Action Saga.
        assertEquals(setOf(1, 3, 4), vm.uiState.value.series.map { it.seriesId }.toSet())
        assertEquals(3, vm.uiState.value.series.size)
        // Clearing the query brings back the selected category's series.
        vm.onSearchQueryChanged("")
        assertEquals(listOf(3, 4), vm.uiState.value.series.map { it.seriesId })
    }

    @Test
    fun aFavouriteAndAPlayedSeriesFromTheDetailShowInTheirCategories() {
        val laugh = Series(2, "Laugh Track")
        // The detail view model writes through FavoritePersistence, and the list view model built
        // later reads from it.
        val detail = SeriesDetailViewModel(client, laugh, FavoritePersistence(context))
        settle("detail") { !detail.uiState.value.isLoading }
        detail.toggleFavorite()
        detail.logPlayed()
        // The test waits for both writes to land before creating the list view model that counts
        // them.
        settle("saved") { FavoritePersistence(context).loadRecentlyPlayed().isNotEmpty() && detail.isFavorite.value }

        val vm = seriesViewModel()
        val categories = vm.uiState.value.categories
        assertEquals(1, categories.first { it.categoryId == SeriesViewModel.FAVORITES_CATEGORY_ID }.count)
        assertEquals(1, categories.first { it.categoryId == SeriesViewModel.RECENTLY_PLAYED_CATEGORY_ID }.count)
        vm.fetchSeriesForCategory(categories.first { it.categoryId == SeriesViewModel.FAVORITES_CATEGORY_ID })
        settle("favourites") { vm.uiState.value.selectedCategory?.categoryId == SeriesViewModel.FAVORITES_CATEGORY_ID && !vm.uiState.value.isLoadingResults }
        assertEquals(listOf("Laugh Track"), vm.uiState.value.series.map { it.name })
        assertTrue(vm.isFavorite(laugh) && vm.isSeriesRecentlyPlayed(laugh))
    }

    @Test
    fun seasonsAreNamedAndOrderedAndEachSeasonListsItsEpisodesByNumber() {
        val vm = SeriesDetailViewModel(client, Series(7, "Seven"), FavoritePersistence(context))
        settle("episodes") { vm.uiState.value.episodes.isNotEmpty() }
        val state = vm.uiState.value
        // Season 0, which is unnamed, is dropped and the rest are sorted ascending even though the
        // answer lists season 2 first. The lowest season is selected.
        assertEquals(listOf(1, 2), state.seasons.map { it.seasonId })
        assertEquals(1, state.selectedSeason?.seasonId)
        // Episode 103, with no episode_num and an empty title, is left out; 101 comes before 102
        // by number.
        assertEquals(listOf("101", "102"), state.episodes.map { it.id })
        // The mixed-case Mkv extension is lowered.
        assertEquals("mkv", state.episodes.first().containerExtension)
        // The detail keeps the series' name and takes the plot, genre and backdrop of get_series_info.
        assertEquals("Seven", state.series?.name)
        assertEquals("Plot of seven", state.series?.plot)
        assertEquals(listOf("http://img.test/b.jpg"), state.backdropPaths)

        vm.selectSeason(state.seasons[1])
        settle("season 2") { vm.uiState.value.episodes.map { it.id } == listOf("200", "201") }
        vm.selectEpisode(vm.uiState.value.episodes[1])
        // The URL joins the granted server, the series path, the granted username and password,
        // and the episode id with its own extension, here 201 with mp4.
        assertEquals("http://panel.test/series/demo/secret/201.mp4", vm.getEpisodeUrl(vm.uiState.value.selectedEpisode!!))

        // With no named season, one is made from the first episode key.
        val unnamed = SeriesDetailViewModel(client, Series(8, "Eight"), FavoritePersistence(context))
        settle("unnamed") { unnamed.uiState.value.episodes.isNotEmpty() }
        // Series 8 has no seasons, so one is named from the first episodes key, 3.
        assertEquals(listOf("Season 3"), unnamed.uiState.value.seasons.map { it.seasonName })
        assertEquals(listOf("301", "302"), unnamed.uiState.value.episodes.map { it.id })
    }

    @Test
    fun episodeDownloadsRunOneAtATimeProgressCancelAndEndSaved() {
        val vm = SeriesDetailViewModel(client, Series(7, "Seven"), FavoritePersistence(context))
        // Season 1 has two episodes, because 103 is dropped.
        settle("episodes") { vm.uiState.value.episodes.size == 2 }
        val (first, second) = vm.uiState.value.episodes
        val series = vm.uiState.value.series!!
        // Both downloads start at once, but only one becomes a DownloadManager request while the
        // other waits queued.
        vm.startEpisodeDownload(context, series, first, vm.getEpisodeUrl(first))
        vm.startEpisodeDownload(context, series, second, vm.getEpisodeUrl(second))
        settle("first running") { vm.episodeDownloadStates.value["101"]?.isInProgress == true }
        val states = { vm.episodeDownloadStates.value }
        assertTrue(states()["102"]!!.isQueued)
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val firstId = states()["101"]!!.downloadId!!
        // The request goes to the episode URL, with the extension lowered to mkv.
        assertEquals("http://panel.test/series/demo/secret/101.mkv", manager.getRequest(firstId).let { shadowOf(it).uri.toString() })

        shadowOf(manager.getRequest(firstId)).apply { status = DownloadManager.STATUS_RUNNING; totalSize = 1000; bytesSoFar = 250 }
        // 250 of 1000 bytes gives progress 25.
        settle("progress") { states()["101"]?.progress == 25 }
        assertEquals(1000L, states()["101"]!!.totalSizeBytes)

        // Cancelling the running download frees the slot, so the queued episode 102 starts next.
        vm.cancelEpisodeDownload(context, first)
        settle("second running") { states()["102"]?.isInProgress == true }
        assertTrue(!states()["101"]!!.isInProgress && !states()["101"]!!.isQueued)
        val secondId = states()["102"]!!.downloadId!!
        shadowOf(manager.getRequest(secondId)).apply { status = DownloadManager.STATUS_SUCCESSFUL; totalSize = 500; bytesSoFar = 500 }
        settle("saved") { states()["102"]?.isComplete == true }
        assertNotNull(states()["102"]!!.downloadedUri)
        // Only 102 is recorded as downloaded; the cancelled 101 is not.
        assertEquals(listOf("102"), MovieDataRepository(context).loadDownloadedSeriesEpisodes().map { it.episode.id })

        // A failed download is shown as failed until it is reset.
        vm.startEpisodeDownload(context, series, first, vm.getEpisodeUrl(first))
        settle("restart") { states()["101"]?.isInProgress == true }
        // The failure is set on the fresh download id that 101 received when it was restarted.
        shadowOf(manager.getRequest(states()["101"]!!.downloadId!!)).status = DownloadManager.STATUS_FAILED
        settle("failed") { states()["101"]?.isFailed == true }
        vm.resetEpisodeDownloadFailure(first)
        assertTrue(!states()["101"]!!.isFailed)
    }

    @Test
    fun episodesQueuedOrCancelledWhileAServerIsPickedStartNoSecondDownload() {
        // A comma-separated list grants two servers, replacing the single-server grant from setup.
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://panel.test,http://mirror.test")), "AABBCCDDEEFF") }
        val vm = SeriesDetailViewModel(client, Series(7, "Seven"), FavoritePersistence(context))
        settle("episodes") { vm.uiState.value.episodes.size == 2 }
        val (first, second) = vm.uiState.value.episodes
        val series = vm.uiState.value.series!!
        val states = { vm.episodeDownloadStates.value }
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        // With two servers, both are probed before a download starts.
        vm.startEpisodeDownload(context, series, first, vm.getEpisodeUrl(first))
        vm.startEpisodeDownload(context, series, second, vm.getEpisodeUrl(second))
        // The test waits for a download id instead of isInProgress, since a request exists only
        // after a server has been picked.
        settle("first running") { states()["101"]?.downloadId != null }
        assertEquals(1, manager.requestCount)
        assertTrue(states()["102"]!!.isQueued)

        vm.cancelEpisodeDownload(context, first)
        vm.cancelEpisodeDownload(context, second)
        // One second of real time lets any pending server probe end before requestCount is read.
        val until = System.currentTimeMillis() + 1_000
        settle("server probes") { System.currentTimeMillis() > until }
        // The first download was removed; the second, cancelled while its server was picked, never started.
        assertEquals(0, manager.requestCount)
        assertTrue(!states()["102"]!!.isInProgress && !states()["102"]!!.isQueued)
    }
}
