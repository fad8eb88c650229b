package app.tvplus.streaming

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live TV's view model behind the licence check, its panel answered by the test (first server down). */
@RunWith(RobolectricTestRunner::class)
class IptvViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nowSeconds = System.currentTimeMillis() / 1000
    private val requests = mutableListOf<String>()

    private fun MockRequestHandleScope.panel(request: HttpRequestData) = run {
        requests += request.url.toString()
        if (request.url.host == "down.test") throw IOException("connection refused")
        val params = request.url.parameters
        when (params["action"]) {
            "get_user_info" -> respondJson("""{"user_info":{"auth":1}}""")
            "get_live_categories" -> respondJson("""[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sport"}]""")
            "get_live_streams" -> respondJson(
                listOf(
                    """{"stream_id":11,"name":"News One","stream_icon":"","category_id":"1","epg_channel_id":"news1"}""",
                    """{"stream_id":12,"name":"World News","stream_icon":"","category_id":"1"}""",
                    """{"stream_id":21,"name":"Sport Max","stream_icon":"","category_id":"2"}""",
                ).filter { params["category_id"] == null || it.contains("\"category_id\":\"${params["category_id"]}\"") }
                    .joinToString(",", "[", "]")
            )
            // Listings out of order and the server clock in milliseconds.
            "get_simple_data_table" -> respondJson(
                """{"server_info":{"timestamp_now":${(nowSeconds + 60) * 1000}},"epg_listings":[
                {"title":"TGF0ZXI=","start_timestamp":${nowSeconds + 1800},"stop_timestamp":${nowSeconds + 3600}},
                {"title":"Tm93","start_timestamp":${nowSeconds - 1800},"stop_timestamp":${nowSeconds + 1800}}]}"""
            )
            else -> respondJson("[]")
        }
    }

    @Before
    fun credentials() {
        app.getSharedPreferences("tvplus_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        runBlocking {
            assertTrue(Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://down.test,http://up.test")), "AABBCCDDEEFF"))
        }
    }

    @After
    fun clear() = Credentials.clear()

    private fun newViewModel() = IptvViewModel(testClient { panel(it) }, app)

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    private fun playingUri(vm: IptvViewModel) = vm.getPlayer()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun categoriesWithCountsChannelsAndSearchFromTheWorkingServer() {
        val vm = newViewModel()
        waitUntil("categories") { !vm.uiState.value.isLoadingChannels && vm.uiState.value.categories.isNotEmpty() }
        val state = vm.uiState.value
        assertEquals(listOf("favorites" to 0, "1" to 2, "2" to 1), state.categories.map { it.categoryId to it.channelCount })
        assertEquals("1", state.selectedCategory?.categoryId)
        assertEquals(listOf("News One", "World News"), state.channels.map { it.name })
        assertEquals(setOf(11), state.channelIdsWithEpg)
        assertTrue(requests.first().startsWith("http://down.test/"))
        assertEquals("http://up.test", Credentials.currentServerUrl)

        vm.onSearchQueryChangedChannels("world")
        waitUntil("search") { vm.uiState.value.channels.size == 1 }
        assertEquals("World News", vm.uiState.value.channels.single().name)

        vm.fetchChannels(state.categories.first { it.categoryId == "2" })
        waitUntil("sport channels") { vm.uiState.value.channels.map { it.name } == listOf("Sport Max") }
        assertEquals("", vm.uiState.value.searchQueryChannels)
    }

    @Test
    fun playingAChannelTriesTheServersInOrderAndShowsItsGuide() {
        val vm = newViewModel()
        waitUntil("channels") { vm.uiState.value.channels.isNotEmpty() }
        vm.selectChannel(vm.uiState.value.channels.first())
        waitUntil("playback") { playingUri(vm) != null }
        // The server that answered comes first, the one that failed after it.
        assertEquals("http://up.test/live/demo/secret/11", playingUri(vm))

        vm.handlePlaybackError(-1)
        waitUntil("next server") { playingUri(vm) == "http://down.test/live/demo/secret/11" }

        waitUntil("guide") { vm.uiState.value.epgPrograms.size == 2 }
        val state = vm.uiState.value
        assertEquals(listOf("Now", "Later"), state.epgPrograms.map { it.title })
        assertEquals(nowSeconds + 60, state.currentTimeSeconds)
    }

    @Test
    fun favouritesHiddenCategoriesAndTheLastChannelSurviveARestart() {
        val vm = newViewModel()
        waitUntil("channels") { vm.uiState.value.channels.isNotEmpty() }
        val sport = vm.uiState.value.categories.first { it.categoryId == "2" }
        vm.fetchChannels(sport)
        waitUntil("sport") { vm.uiState.value.channels.map { it.streamId } == listOf(21) }
        val channel = vm.uiState.value.channels.single()
        vm.selectChannel(channel)
        vm.toggleFavoriteStatus(channel)
        assertEquals(1, vm.uiState.value.categories.first().channelCount)
        vm.toggleCategoryVisibility("1")
        vm.toggleCategoryVisibility("favorites")
        assertEquals(listOf("favorites", "2"), vm.uiState.value.categories.map { it.categoryId })
        vm.fetchChannels(vm.uiState.value.categories.first())
        waitUntil("favourites list") { vm.uiState.value.channels.map { it.streamId } == listOf(21) }
        waitUntil("last channel saved") { playingUri(vm) != null }

        val reopened = newViewModel()
        waitUntil("restore") { reopened.uiState.value.selectedChannel != null }
        val state = reopened.uiState.value
        assertEquals(21, state.selectedChannel?.streamId)
        assertEquals(setOf(21), state.favoriteChannelIds)
        assertEquals(listOf("favorites", "2"), state.categories.map { it.categoryId })
        assertEquals(1, state.categories.first().channelCount)
        assertFalse(state.categories.any { it.categoryId == "1" })

        reopened.toggleCategoryVisibility("1")
        assertEquals(listOf("favorites", "1", "2"), reopened.uiState.value.categories.map { it.categoryId })
        assertNotNull(reopened.getPlayer())
    }
}
