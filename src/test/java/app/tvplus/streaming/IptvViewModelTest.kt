/*
 * Exercises IptvViewModel against a mock panel built by panel(). Requests are logged in arrival
 * order, anything sent to down.test throws like a refused connection, and category 1 requests are
 * held for 500 ms so races between category loads show up. @Before clears the app's preferences
 * and loads credentials that list down.test before up.test, so every view model starts with
 * failover pending and nothing saved; @After clears Credentials. waitUntil advances the main
 * looper to run the view model's main-thread work. The last test serves a generated two-track
 * Matroska file from a local HTTP server.
 */
package app.tvplus.streaming

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.delay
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
    /**
     * Every URL the mock received, in order; the first test checks that the failing server was
     * tried first.
     */
    private val requests = mutableListOf<String>()

    private suspend fun MockRequestHandleScope.panel(request: HttpRequestData) = run {
        requests += request.url.toString()
        // The delay comes before the host check, so category 1 requests to down.test also wait
        // before failing.
        if (request.url.parameters["category_id"] == "1") delay(500)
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
        // commit() writes synchronously, so no favourite, hidden category or last channel from an
        // earlier test reaches the new view model.
        app.getSharedPreferences("tvplus_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        runBlocking {
            assertTrue(Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://down.test,http://up.test")), "AABBCCDDEEFF"))
        }
    }

    @After
    fun clear() = Credentials.clear()

    private fun newViewModel() = IptvViewModel(testClient { panel(it) }, app)

    /**
     * Checks the condition before each round, so a condition that is already true returns without
     * idling. Each round advances Robolectric's main looper by 50 ms and sleeps 5 ms of wall time;
     * after 300 rounds the test fails, naming what it waited for.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Null until a player exists and has a media item.
     */
    private fun playingUri(vm: IptvViewModel) = vm.getPlayer()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun categoriesWithCountsChannelsAndSearchFromTheWorkingServer() {
        val vm = newViewModel()
        waitUntil("categories") { !vm.uiState.value.isLoadingChannels && vm.uiState.value.categories.isNotEmpty() }
        val state = vm.uiState.value
        // The favourites entry comes first with count 0. It is followed by the panel's categories,
        // with counts taken from the unfiltered stream list: News 2, Sport 1.
        assertEquals(listOf("favorites" to 0, "1" to 2, "2" to 1), state.categories.map { it.categoryId to it.channelCount })
        assertEquals("1", state.selectedCategory?.categoryId)
        assertEquals(listOf("News One", "World News"), state.channels.map { it.name })
        assertEquals(setOf(11), state.channelIdsWithEpg)
        // down.test was asked first, and after it failed the current server moved on to up.test.
        assertTrue(requests.first().startsWith("http://down.test/"))
        assertEquals("http://up.test", Credentials.currentServerUrl)

        // "world" matches only World News among the loaded channels.
        vm.onSearchQueryChangedChannels("world")
        waitUntil("search") { vm.uiState.value.channels.size == 1 }
        assertEquals("World News", vm.uiState.value.channels.single().name)

        vm.fetchChannels(state.categories.first { it.categoryId == "2" })
        waitUntil("sport channels") { vm.uiState.value.channels.map { it.name } == listOf("Sport Max") }
        // Choosing another category empties the search query.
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

        // After a playback error, the same stream must be played from the next server in the list,
        // down.test.
        vm.handlePlaybackError(-1)
        waitUntil("next server") { playingUri(vm) == "http://down.test/live/demo/secret/11" }

        waitUntil("guide") { vm.uiState.value.epgPrograms.size == 2 }
        val state = vm.uiState.value
        assertEquals(listOf("Now", "Later"), state.epgPrograms.map { it.title })
        // The server's millisecond timestamp, (nowSeconds + 60) * 1000, must become the panel
        // clock as nowSeconds + 60 rather than device time.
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
        // The favourites count changes at once, with no network round trip.
        assertEquals(1, vm.uiState.value.categories.first().channelCount)
        vm.toggleCategoryVisibility("1")
        vm.toggleCategoryVisibility("favorites")
        // Category 1 is gone, while favorites stays in the list after being toggled; the same list
        // is expected after the restart below.
        assertEquals(listOf("favorites", "2"), vm.uiState.value.categories.map { it.categoryId })
        vm.fetchChannels(vm.uiState.value.categories.first())
        waitUntil("favourites list") { vm.uiState.value.channels.map { it.streamId } == listOf(21) }
        waitUntil("last channel saved") { playingUri(vm) != null }

        // A second view model on the same application must read back what the first one stored in
        // preferences.
        val reopened = newViewModel()
        waitUntil("restore") { reopened.uiState.value.selectedChannel != null }
        val state = reopened.uiState.value
        assertEquals(21, state.selectedChannel?.streamId)
        assertEquals(setOf(21), state.favoriteChannelIds)
        assertEquals(listOf("favorites", "2"), state.categories.map { it.categoryId })
        assertEquals(1, state.categories.first().channelCount)
        assertFalse(state.categories.any { it.categoryId == "1" })

        reopened.toggleCategoryVisibility("1")
        // Unhiding puts category 1 back in its panel position between favorites and 2.
        assertEquals(listOf("favorites", "1", "2"), reopened.uiState.value.categories.map { it.categoryId })
        assertNotNull(reopened.getPlayer())
    }

    @Test
    fun aFavouriteLastChannelComesBackInTheFavouritesListAndASlowerEarlierCategoryLoadIsDropped() {
        val vm = newViewModel()
        waitUntil("channels") { vm.uiState.value.channels.isNotEmpty() }
        // drop(1) skips favorites, so news and sport are the two panel categories.
        val (news, sport) = vm.uiState.value.categories.drop(1)
        val newsOne = vm.uiState.value.channels.first()
        vm.selectChannel(newsOne)
        vm.toggleFavoriteStatus(newsOne)
        waitUntil("last channel saved") { playingUri(vm) != null }
        // News is requested first and its streams wait 500 ms, while Sport answers at once. After
        // 1.5 s, Sport's channel 21 must still be shown, so the late News result must have been
        // dropped.
        vm.fetchChannels(news)
        vm.fetchChannels(sport)
        val until = System.currentTimeMillis() + 1_500
        waitUntil("the earlier load") { System.currentTimeMillis() > until }
        assertEquals(listOf(21), vm.uiState.value.channels.map { it.streamId })

        val reopened = newViewModel()
        waitUntil("restore") { reopened.uiState.value.selectedChannel != null }
        assertEquals("favorites", reopened.uiState.value.selectedCategory?.categoryId)
        // Because the last channel is a favourite, the restore selects favorites, whose list holds
        // only channel 11.
        assertEquals(listOf(11), reopened.uiState.value.channels.map { it.streamId })
    }

    @Test
    fun audioTracksAreOfferedAsGroupColonTrackAndTheChosenOneIsSelected() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        // Every path under /live/ gets the same bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val media = twoLanguageMatroska()
        server.createContext("/live/") { exchange ->
            exchange.sendResponseHeaders(200, media.size.toLong())
            exchange.responseBody.use { it.write(media) }
        }
        server.start()
        try {
            runBlocking {
                // Replaces the credentials from @Before. The mock still answers panel calls for
                // every host except down.test, while the player fetches the stream over HTTP from
                // this server.
                Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://127.0.0.1:${server.address.port}")), "AABBCCDDEEFF")
            }
            val vm = newViewModel()
            waitUntil("channels") { vm.uiState.value.channels.isNotEmpty() }
            vm.selectChannel(vm.uiState.value.channels.first())
            waitUntil("audio tracks") { vm.uiState.value.audioLanguageOptions.size == 2 }
            val options = vm.uiState.value.audioLanguageOptions
            assertEquals(listOf("0:0", "1:0"), options.map { it.languageCode })
            // The option code is group index:track index, and the display name is the track's
            // language; the three-letter codes written into the file must show as en and fr.
            assertEquals(listOf("en", "fr"), options.map { it.displayName })

            vm.selectAudioLanguage(options[1])
            assertEquals("1:0", vm.uiState.value.selectedAudioLanguageCode)
            val player = vm.getPlayer()!!
            val override = player.trackSelectionParameters.overrides.values.single()
            assertEquals(C.TRACK_TYPE_AUDIO, override.type)
            assertEquals(player.currentTracks.groups[1].mediaTrackGroup, override.mediaTrackGroup)
            // Choosing 1:0 must set a single audio override on the player's second track group,
            // selecting its track 0.
            assertEquals(listOf(0), override.trackIndices)
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0)
        }
    }

    /** A Matroska file with two 16-bit PCM audio tracks, English and French. */
    private fun twoLanguageMatroska(): ByteArray {
        // An eight-byte length field: a 0x01 byte, three zero bytes, then n big-endian. For
        // example, 1600 gives 01 00 00 00 00 00 06 40.
        fun size(n: Int) = byteArrayOf(0x01, 0, 0, 0, (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
        fun el(id: Long, data: ByteArray): ByteArray {
            // Shifts the id right a byte at a time until the value is zero, then reverses, giving
            // its bytes without leading zeros: 0x4286 becomes 42 86.
            val idBytes = generateSequence(id) { it ushr 8 }.takeWhile { it != 0L }.map { it.toByte() }.toList().reversed().toByteArray()
            return idBytes + size(data.size) + data
        }
        // Writes a single byte, so v must fit in 0..255.
        fun uint(id: Long, v: Int) = el(id, byteArrayOf(v.toByte()))
        fun str(id: Long, v: String) = el(id, v.toByteArray())
        fun track(n: Int, language: String) = el(
            0xAE, uint(0xD7, n) + uint(0x73C5, n) + uint(0x83, 2) + str(0x86, "A_PCM/INT/LIT") + str(0x22B59C, language) +
                el(0xE1, el(0xB5, java.nio.ByteBuffer.allocate(4).putFloat(8000f).array()) + uint(0x9F, 1) + uint(0x6264, 16)),
        )
        // The track number n goes into the low bits of the first byte, and 1600 zero bytes follow
        // as the payload.
        fun block(n: Int) = el(0xA3, byteArrayOf((0x80 or n).toByte(), 0, 0, 0x80.toByte()) + ByteArray(1600))
        val out = ByteArrayOutputStream()
        out.write(el(0x1A45DFA3, uint(0x4286, 1) + uint(0x42F7, 1) + uint(0x42F2, 4) + uint(0x42F3, 8) + str(0x4282, "matroska") + uint(0x4287, 4) + uint(0x4285, 2)))
        out.write(el(0x18538067, el(0x1549A966, el(0x2AD7B1, byteArrayOf(0x0F, 0x42, 0x40))) + el(0x1654AE6B, track(1, "eng") + track(2, "fre")) +
            el(0x1F43B675, uint(0xE7, 0) + block(1) + block(2))))
        return out.toByteArray()
    }
}
