package app.tvplus.streaming

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.IptvPanelStub

/** Credentials from the test's own responder, then the app's panel calls answered by the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
class IptvStandInTest {
    /**
     * The production client, so the JSON decoding into IptvCategory and IptvChannel is exercised
     * too.
     */
    private val client = NetworkModule.provideHttpClient()

    @After
    fun clear() = Credentials.clear()

    @Test
    fun liveCategoriesAndChannelsLoadFromTheServerCredentialsName() = runBlocking {
        val panel = IptvPanelStub.start()
        // The first server is down: the app's failover moves to the panel.
        assertTrue(Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://127.0.0.1:9,$panel")), "aa:bb:cc:dd:ee:10"))
        val api = "${Credentials.currentServerUrl}/player_api.php?username=${Credentials.USERNAME}&password=${Credentials.PASSWORD}"
        // Each call's lambda receives the URL to fetch as it from safeApiCallAcrossServers, and
        // getOrThrow turns a failure on every server into a thrown error.
        val categories = safeApiCallAcrossServers("$api&action=get_live_categories") { client.get(it).body<List<IptvCategory>>() }.getOrThrow()
        val news = categories.first()
        val channels = safeApiCallAcrossServers("$api&action=get_live_streams&category_id=${news.categoryId}") {
            client.get(it).body<List<IptvChannel>>()
        }.getOrThrow()
        // After both calls the current server must be the panel, not port 9 on 127.0.0.1.
        assertEquals(panel, Credentials.currentServerUrl)
        assertTrue(channels.isNotEmpty() && channels.all { it.categoryId == news.categoryId })
    }
}
