/*
 * Builds CatchupViewModel on a mock client whose handler records every URL and answers according
 * to the action parameter, then checks uiState. The fake panel has three categories and five
 * streams with differing archive flags. Its EPG entries are placed in minutes relative to the
 * test's start time: ended, long ended, playing now and upcoming. Credentials are loaded before
 * each test and cleared after it. waitFor drains the main looper until a condition holds.
 */
package app.tvplus.streaming

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The catch-up browser's data: categories with archive, a channel's archived programmes, failover of the EPG call. */
@RunWith(RobolectricTestRunner::class)
class CatchupViewModelTest {
    /**
     * Taken in seconds when the test is built; entry offsets are subtracted from it, so negative
     * minutes put a programme in the future.
     */
    private val now = System.currentTimeMillis() / 1000
    private val requested = mutableListOf<String>()

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun entry(title: String, startAgoMin: Long, stopAgoMin: Long) =
        """{"title":"${b64(title)}","description":"${b64("About $title")}","start_timestamp":"${now - startAgoMin * 60}","stop_timestamp":"${now - stopAgoMin * 60}"}"""

    private val client = testClient { request ->
        val url = request.url.toString()
        requested += url
        val streamId = request.url.parameters["stream_id"]
        // Only stream 10 answers half a second late, which lets a test check that a late answer
        // for a channel no longer selected is dropped.
        if (streamId == "10") delay(500)
        // Streams 20 and 99 get an empty simple table. get_short_epg gives stream 20 one ended
        // programme and every other stream only a future one. Unknown actions get an empty array.
        when (request.url.parameters["action"]) {
            "get_user_info" -> respondJson("""{"user_info":{"auth":1}}""")
            "get_live_categories" -> respondJson(
                """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Arena Sports"},{"category_id":"3","category_name":"Cinema"}]"""
            )
            "get_live_streams" -> respondJson(
                """[{"stream_id":10,"name":"BBC","stream_icon":"","category_id":"1","tv_archive":1},
                   {"stream_id":11,"name":"al Jazeera","stream_icon":"","category_id":"1","tv_archive":0,"tv_archive_duration":"7"},
                   {"stream_id":12,"name":"CNN","stream_icon":"","category_id":"1","tv_archive":0},
                   {"stream_id":20,"name":"ESPN","stream_icon":"","category_id":"2","tv_archive":1},
                   {"stream_id":30,"name":"HBO","stream_icon":"","category_id":"3"}]"""
            )
            "get_simple_data_table" -> when (streamId) {
                "20", "99" -> respondJson("""{"epg_listings":[]}""")
                else -> respondJson(
                    """{"epg_listings":[${entry("Morning", 180, 120)},${entry("Noon", 60, 10)},${entry("Live now", 10, -20)},
                       ${entry("Tonight", -60, -120)},${entry("Yesterday", 30 * 60, 29 * 60)}]}"""
                )
            }
            "get_short_epg" -> if (streamId == "20") respondJson("""{"epg_listings":[${entry("Match", 100, 5)}]}""")
            else respondJson("""{"epg_listings":[${entry("Later", -30, -90)}]}""")
            else -> respondJson("[]")
        }
    }

    @Before
    fun credentials() = runBlocking {
        assertTrue(Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://panel.test")), "aa:bb:cc:dd:ee:ff"))
    }

    @After
    fun clear() = Credentials.clear()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Idles the Robolectric main looper so that posted state updates land before the
            // condition reads them; it retries every 20 ms for up to 10 seconds, then throws.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    @Test
    fun categoriesWithArchiveAndCountsThenTheFirstChannelsArchivedProgrammesNewestFirst() {
        val model = CatchupViewModel(client, ApplicationProvider.getApplicationContext())
        // The programmes of the first channel load after the categories, so the wait needs both
        // loading flags cleared and the list filled.
        waitFor { !model.uiState.value.isLoading && !model.uiState.value.isProgramsLoading && model.uiState.value.programs.isNotEmpty() }
        val state = model.uiState.value

        // Only stream 10, stream 11 (tv_archive 0 but an archive duration of 7) and stream 20
        // count. Categories sort by name, and Cinema, with none of them, is not listed.
        assertEquals(listOf("Arena Sports" to 1, "News" to 2), state.categories.map { it.categoryName to it.channelCount })
        assertEquals(listOf(10, 11, 20), state.allChannels.map { it.streamId })
        assertEquals("Arena Sports", state.selectedCategory?.categoryName)
        assertEquals("ESPN", state.selectedChannel?.name)
        // The first channel's simple table is empty, so get_short_epg answers.
        assertTrue(requested.any { it.contains("action=get_short_epg&stream_id=20") })
        assertEquals(listOf("Match"), state.programs.map { it.title })

        model.selectCategory(state.categories[1])
        waitFor { model.uiState.value.programs.isNotEmpty() }
        // Channels sort by name ignoring case; only programmes of the last 24 h that have ended show.
        assertEquals(listOf("al Jazeera", "BBC"), model.uiState.value.channels.map { it.name })
        // Live now has not ended, Tonight lies ahead and Yesterday started 30 hours ago; Noon
        // ended 10 minutes ago, so it leads.
        assertEquals(listOf("Noon", "Morning"), model.uiState.value.programs.map { it.title })
        assertEquals("About Noon", model.uiState.value.programs[0].description)
    }

    @Test
    fun aChannelWithNoEndedProgrammeShowsTheMessageInsteadOfAList() {
        val model = CatchupViewModel(client, ApplicationProvider.getApplicationContext())
        waitFor { model.uiState.value.programs.isNotEmpty() }
        // BBC answers slowly, after Broken has been chosen instead: its programmes are not shown.
        model.selectChannel(IptvChannel(10, "BBC", "", "1", 1))
        // Chosen right after BBC, while BBC's delayed answer is still pending.
        model.selectChannel(IptvChannel(99, "Broken", "", "1", 1))
        val until = System.currentTimeMillis() + 1_000
        // Waits over a second, past BBC's 500 ms delay, so a late BBC result would have had time
        // to show.
        waitFor { System.currentTimeMillis() > until && !model.uiState.value.isProgramsLoading }
        assertTrue(model.uiState.value.programs.isEmpty())
        // Nothing of Broken's has ended, so the error text stands in place of a list, and the
        // category stays News, the category of the channel.
        assertEquals("No archived programs available for this channel yet.", model.uiState.value.error)
        assertEquals("News", model.uiState.value.selectedCategory?.categoryName)
    }
}
