/*
 * Exercises the shared Credentials object: loading server URLs through TrialRequestService,
 * rotating to the next server, and choosing the current server from a playback URL. clear() after
 * every test resets the shared state.
 */
package app.tvplus.streaming

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialsTest {
    private val deviceId = "aa:bb:cc:dd:ee:ff"

    @After
    fun clear() = Credentials.clear()

    private fun load(serverUrls: String) =
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder(serverUrls)), deviceId) }

    @Test
    fun serverUrlsAsJsonArrayOrCommaListGiveTheSameServers() {
        assertTrue(load("""["http://one.test:8080", "http://two.test"]"""))
        val fromJson = Credentials.SERVER_URLS
        // A comma list with spaces, single quotes and a repeated URL gives the same two servers,
        // in first-seen order, as the JSON array does.
        assertTrue(load(" http://one.test:8080 , 'http://two.test',http://one.test:8080"))
        assertEquals(listOf("http://one.test:8080", "http://two.test"), fromJson)
        assertEquals(fromJson, Credentials.SERVER_URLS)
        assertEquals("demo", Credentials.USERNAME)
        // A blank server_urls makes loading return false.
        assertFalse(load("  "))
    }

    @Test
    fun failoverWalksTheServersInOrderFromTheCurrentOne() {
        load("http://a.test,http://b.test,http://c.test")
        assertEquals("http://a.test", Credentials.currentServerUrl)
        assertEquals("http://b.test", Credentials.switchToNextServer())
        // Once b is current, the ordered list starts at b and wraps round to a.
        assertEquals(listOf("http://b.test", "http://c.test", "http://a.test"), Credentials.getOrderedServerUrls())
        assertEquals("http://c.test", Credentials.switchToNextServer())
        assertEquals("http://a.test", Credentials.switchToNextServer())
    }

    @Test
    fun aPlaybackUrlSelectsTheServerItStartsWith() {
        load("http://a.test,http://a.test:8080")
        // Both servers are prefixes of this URL, and the one with the port is chosen.
        assertTrue(Credentials.setCurrentServerForUrl("http://a.test:8080/live/demo/secret/1.ts"))
        assertEquals("http://a.test:8080", Credentials.currentServerUrl)
        assertFalse(Credentials.setCurrentServerForUrl("http://elsewhere.test/live/1.ts"))
        Credentials.currentServer = "http://a.test"
        assertEquals("http://a.test", Credentials.currentServerUrl)
    }
}
