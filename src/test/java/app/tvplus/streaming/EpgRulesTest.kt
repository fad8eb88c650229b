/*
 * Checks the guide rules under Robolectric: epoch values given in seconds or milliseconds end up
 * as seconds and are formatted in the default time zone, IptvViewModel.resolveEpgClock picks its
 * clock source in a fixed order, buildEpgResult splits listings into the current programme and
 * those to come, and loadChannels marks only channels with an EPG id. The tests change the
 * JVM-wide default zone and load the shared Credentials object, so the @After step restores the
 * zone and clears Credentials after each test.
 */
package app.tvplus.streaming

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the guides rest on: epoch normalisation, the panel clock, programme times, the EPG marker set. */
@RunWith(RobolectricTestRunner::class)
class EpgRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured when the test instance is built, so restore can put back whatever zone a test
     * overrides; the default zone is JVM-wide and would otherwise leak into later tests.
     */
    private val savedZone = TimeZone.getDefault()

    @After
    fun restore() {
        TimeZone.setDefault(savedZone)
        // Credentials is shared across tests, so clearing it stops one test's loaded server list
        // from reaching the next.
        Credentials.clear()
    }

    /**
     * The title is passed exactly as the panel sends it; the first test expects it to read back as
     * "Title".
     */
    private fun listing(start: Long, stop: Long) = EpgListing("VGl0bGU=", start, stop)

    @Test
    fun programmeTimesAreShownInTheDeviceZoneWhetherSecondsOrMilliseconds() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val start = 1_700_000_000L // 22:13:20 UTC = 03:43 in Kolkata
        // The start is given in milliseconds and the stop in seconds, so one listing covers both
        // branches: startSeconds must still come back as 1_700_000_000.
        val program = listing(start * 1000, start + 1800)
        assertEquals(start, program.startSeconds)
        assertEquals(start + 1800, normalizeEpochSeconds(start + 1800))
        // Kolkata is UTC+5:30, so the stop, 1800 s after 22:13:20 UTC, must show as 04:13;
        // formatting in UTC would give 22:13 and 22:43 instead.
        assertEquals("03:43", program.getFormattedTime(program.startTimestamp))
        assertEquals("04:13", program.getFormattedTime(program.stopTimestamp))
        assertEquals("Title", program.title)
    }

    @Test
    fun thePanelClockComesFromTimestampThenLocalTimeThenTheDevice() {
        val vm = IptvViewModel(testClient { respondJson("[]") }, app)
        // A millisecond timestampNow wins and comes back in seconds, paired with the response's
        // zone.
        assertEquals(1_700_000_000L to "UTC", vm.resolveEpgClock(EpgResponse(timezone = "UTC", timestampNow = 1_700_000_000_000L)))
        val fromTimeNow = EpgResponse(serverInfo = EpgServerInfo(timezone = "Europe/Lisbon", timeNow = "2023-11-14 22:13:20"))
        // With no top-level timestamp, server_info.timeNow is used; the expected value is the UTC
        // reading of 2023-11-14 22:13:20, which in November is also Lisbon's local time.
        assertEquals(1_700_000_000L, vm.resolveEpgClock(fromTimeNow).first)
        val deviceNow = System.currentTimeMillis() / 1000
        // A bare timeNow with no zone is not taken: the clock falls back to the device, with no
        // zone returned and 5 s of drift allowed.
        val (now, zone) = vm.resolveEpgClock(EpgResponse(timeNow = "2023-11-14 22:13:20"))
        assertNull(zone)
        assertEquals(deviceNow.toDouble(), now.toDouble(), 5.0)

        // Start inclusive, stop exclusive: at 200 the 100-200 programme is over and 200-300 is on.
        val programs = listOf(listing(200, 300), listing(100, 200), listing(300, 400))
        // The listings are passed out of order. At 200 the 100-200 one is excluded, the 200-300
        // one becomes current, and next starts with that same current programme, giving 200 then
        // 300.
        val result = runBlocking { vm.buildEpgResult(EpgResponse(timestampNow = 200), programs) }
        assertEquals(200L, result.current?.startSeconds)
        assertEquals(listOf(200L, 300L), result.next.map { it.startSeconds })
    }

    @Test
    fun theEpgMarkerGoesToTheChannelsWithAnEpgId() {
        // loadChannels builds its request from the loaded Credentials, so they must be in place
        // before it runs.
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://panel.test")), "AABBCCDDEEFF") }
        val client = testClient { request ->
            assertEquals("7", request.url.parameters["category_id"])
            respondJson(
                """[{"stream_id":1,"name":"A","stream_icon":"","epg_channel_id":"a.tv"},{"stream_id":2,"name":"B","stream_icon":"","epg_channel_id":""},
                {"stream_id":3,"name":"C","stream_icon":""},{"stream_id":4,"name":"D","stream_icon":"","epg_channel_id":"d.tv"}]"""
            )
        }
        val state = mutableStateOf(EpgScreenState())
        runBlocking { loadChannels(state, client, app, IptvCategory("7", "Films")) }
        assertEquals(listOf(1, 2, 3, 4), state.value.channels.map { it.streamId })
        // All four channels are kept in their order, but channel 2 (empty epg_channel_id) and
        // channel 3 (no field at all) are both left out of the marker set.
        assertEquals(setOf(1, 4), state.value.channelIdsWithEpg)
    }
}
