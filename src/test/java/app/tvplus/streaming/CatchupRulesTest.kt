/*
 * Checks the timeshift URL rules of CatchupViewModel and how raw CatchupEpgResponse entries become
 * CatchupProgram values. The URL test loads credentials from credentialsResponder, pins the
 * default time zone to New York and compares the whole ordered candidate list. restore() puts the
 * saved zone back and clears the shared Credentials after every test. decode wraps one raw entry
 * in an epg_listings array and converts that single listing, so a null result means the entry was
 * rejected.
 */
package app.tvplus.streaming

import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Timeshift URL rules of the catch-up view model and the decoding of the panel's EPG entries. */
@RunWith(RobolectricTestRunner::class)
class CatchupRulesTest {
    /**
     * Captured when the test instance is built, before any test changes the default zone, so that
     * restore() can reinstate it.
     */
    private val savedZone = TimeZone.getDefault()

    @After
    fun restore() {
        TimeZone.setDefault(savedZone)
        Credentials.clear()
    }

    private fun decode(entry: String) =
        JsonParser.decodeFromString<CatchupEpgResponse>("""{"epg_listings":[$entry]}""").epgListings.single().toCatchupProgram()

    @Test
    fun timeshiftCandidatesTryPanelTimeThenUtcThenLocalEachWithAMinuteLaterAndBothPathOrders() {
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://panel.test:8080")), "aa:bb:cc:dd:ee:ff") }
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val model = CatchupViewModel(testClient { respondJson("[]") }, ApplicationProvider.getApplicationContext())
        val channel = IptvChannel(7, "News", "", "1", 1)
        // 2024-03-10 23:59:00 UTC is 19:59 in New York; the panel's own clock said 01:59 the next day.
        val start = 1710115140L
        val program = CatchupProgram("Late news", null, start, start + 45 * 60, "2024-03-11T01:59:00", hasArchive = true, isNowPlaying = false)

        val urls = model.buildCatchupUrlCandidates(channel, program)
        val base = "http://panel.test:8080/timeshift/demo/secret"
        assertEquals("$base/45/2024-03-11:01-59/7", urls.first())
        assertEquals(urls.first(), model.buildCatchupStreamUrl(channel, program))
        // Three starts in order (the panel's raw time, then UTC, then New York local time), each
        // followed by the same time one minute later; the 23:59 start rolls over to 00:00 of the
        // next day.
        val starts = listOf("2024-03-11:01-59", "2024-03-11:02-00", "2024-03-10:23-59", "2024-03-11:00-00", "2024-03-10:19-59", "2024-03-10:20-00")
        // For each start, durations 45 and 46 are tried, and for each duration the duration/start
        // path comes before start/duration, which gives 6 × 2 × 2 = 24 candidates.
        val expected = starts.flatMap { s -> listOf(45, 46).flatMap { d -> listOf("$base/$d/$s/7", "$base/$s/$d/7") } }
        assertEquals(expected, urls)

        // A programme under a minute long still asks for 1 minute (and 2); without a panel time the UTC one leads.
        val short = program.copy(stopTimestamp = start + 30, rawStart = null)
        assertEquals(1, short.durationMinutes)
        assertEquals("$base/1/2024-03-10:23-59/7", model.buildCatchupUrlCandidates(channel, short).first())
        // This looks for a later combination: the UTC start one minute on, with the start-first
        // path and the 2-minute duration.
        assertTrue(model.buildCatchupUrlCandidates(channel, short).contains("$base/2024-03-11:00-00/2/7"))
    }

    @Test
    fun epgEntriesDecodeBase64OrRawTextAndFallBackToTheDateTimes() {
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        // start_timestamp is sent as a string and stop_timestamp as a number, and both are
        // accepted; the 2700 seconds between them give 45 minutes.
        val coded = decode("""{"title":"${b64("Journal de 20h — édition")}","description":"${b64("Les titres")}","start_timestamp":"1710115140","stop_timestamp":1710117840,"now_playing":0,"has_archive":1}""")!!
        assertEquals("Journal de 20h — édition", coded.title)
        assertEquals("Les titres", coded.description)
        assertEquals(1710115140L, coded.startTimestamp)
        assertEquals(45, coded.durationMinutes)
        assertTrue(coded.hasArchive)

        // Text that is not base64 stays as sent; missing timestamps come from start/end in UTC.
        val raw = decode("""{"title":"Match of the Day!","start":"2024-03-10 23:59:00","end":"2024-03-11 00:44"}""")!!
        assertEquals("Match of the Day!", raw.title)
        assertNull(raw.description)
        assertEquals(1710115140L, raw.startTimestamp)
        assertEquals(1710115140L + 45 * 60, raw.stopTimestamp)
        assertEquals("2024-03-10 23:59:00", raw.rawStart)

        // Without a usable stop time (zero timestamp, no end) the entry is dropped.
        assertNull(decode("""{"title":"x","start_timestamp":"1710115140","stop_timestamp":"0"}"""))
        // The same happens for an unusable start: a stop_timestamp is present, but there is no
        // start_timestamp and start cannot be parsed.
        assertNull(decode("""{"title":"x","stop_timestamp":"1710115140","start":"soon"}"""))
    }
}
