/*
 * Runs the catch-up content inside a plain ComponentActivity against local HTTP servers. The class
 * setup starts IptvPanelStub and has OwnResponder answer credentials_fetch with that server's
 * user, password and URL, and return 404 for anything else. Each test sets English and a Wi-Fi
 * MAC, composes catchupThemedContent and waits for the categories header. The helpers find
 * programme rows by their "HH:mm - HH:mm" text and channel rows by name plus archive label.
 */
package app.tvplus.streaming

import android.content.Context
import android.net.wifi.WifiManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import stubs.IptvPanelStub
import stubs.OwnResponder

/**
 * The catch-up browser as a new user meets it, behind the licence check: the test answers
 * credentials_fetch itself with the IPTV stand-in as server, then drives the screen.
 */
@RunWith(RobolectricTestRunner::class)
class CatchupScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun ownCredentials() {
            // The returned base URL becomes server_urls in the credentials answer.
            val panel = IptvPanelStub.start()
            OwnResponder.start { path, _, _ ->
                if (path.contains("credentials_fetch")) 200 to
                    """{"username":"${IptvPanelStub.USERNAME}","password":"${IptvPanelStub.PASSWORD}","server_urls":"$panel"}"""
                else 404 to """{"success":false}"""
            }
        }

        @JvmStatic
        @AfterClass
        fun stop() = OwnResponder.stop()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var host: ComponentActivity

    @Before
    fun openCatchup() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppLanguageStore.saveAndApply(context, "en")
        // Makes WifiManager report this MAC for the current connection.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setMacAddress("AA:BB:CC:DD:EE:01")
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { ComposableSingletonsCatchupActivityKt.catchupThemedContent() }
        // Categories (3) appears only once loading has finished, so every test starts from a
        // loaded screen; the wait gives up after 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Categories (3)").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun clear() = Credentials.clear()

    private val timeRange = Regex("""(\d\d:\d\d) - \d\d:\d\d""")
    /**
     * useUnmergedTree lets the matcher see each Text node on its own rather than a row's merged
     * text; a node matches if any of its texts is exactly a time range.
     */
    private fun programmeTimes() = compose.onAllNodes(SemanticsMatcher("time range") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { timeRange.matches(it.text) } == true
    }, useUnmergedTree = true)
    private fun channelRow(name: String) = compose.onNode(hasText(name) and hasText("Archive: 24h"))
    /**
     * Takes each matched node's first text and returns capture group 1, the start time before the
     * dash.
     */
    private fun shownStartTimes() = programmeTimes().fetchSemanticsNodes().map { node ->
        timeRange.find(node.config[SemanticsProperties.Text].first().text)!!.groupValues[1]
    }

    @Test
    fun categoriesWithArchiveAndTheFirstChannelsEndedProgrammesNewestFirst() {
        // Only channels with archive count: one in each category, and the channels without archive are left out.
        compose.onAllNodesWithText("1 channels").assertCountEquals(3)
        listOf("Kids", "News", "Sports").forEach { compose.onNode(hasText(it) and hasText("1 channels")).assertExists() }
        channelRow("Stand-in Kids").assertExists()
        compose.waitUntil(10_000) { shownStartTimes().isNotEmpty() }

        // Kids' slots are 30 minutes long; the programme playing now is not offered, the one that ended last leads.
        // The panel answered between the launch and now: a slot may have ended in between.
        val slot = 30 * 60L
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
        val shown = shownStartTimes()
        // lastEnded is the start of the last 30-minute slot that has fully ended: at 10:47 the
        // current slot began at 10:30, so lastEnded is 10:00, and each further row steps back 30
        // minutes.
        fun expectedAt(seconds: Long) = ((seconds / slot - 1) * slot).let { lastEnded ->
            List(shown.size) { clock.format(Date((lastEnded - it * slot) * 1000)) }
        }
        val now = System.currentTimeMillis() / 1000
        // Asserts against now only when the list from one minute ago does not match, so a slot
        // boundary crossed before this check cannot fail the test.
        if (shown != expectedAt(now - 60)) assertEquals(expectedAt(now), shown)
    }

    @Test
    fun searchNeedsThreeCharactersThenFindsArchiveChannelsOfEveryCategory() {
        compose.onNodeWithText("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("St")
        compose.onNodeWithText("Type at least 3 characters to search").assertExists()

        // Replaces "St" instead of appending to it; the search ignores case, since the expected
        // names begin with a capital S.
        compose.onNode(hasSetTextAction()).performTextReplacement("stand-in")
        compose.onNodeWithText("3 channels found").assertExists()
        listOf("Stand-in News 24", "Stand-in Sports One", "Stand-in Kids").forEach { channelRow(it).assertExists() }
        compose.onNodeWithText("Stand-in World News").assertDoesNotExist()
    }

    @Test
    fun choosingAProgrammeOpensTheReplayPlayerWhichRequestsTheTimeshiftUrl() {
        compose.waitUntil(10_000) { shownStartTimes().isNotEmpty() }
        // Clicks the first programme row, which is the newest ended one.
        programmeTimes()[0].performClick()

        val started = shadowOf(host).nextStartedActivity
        assertEquals(CatchupActivity::class.java.name, started.component?.className)
        val url = started.getStringExtra("replay_url")!!
        // The URL must hold the user and password followed by the 30-minute duration, and must end
        // with stream 301; the start part is not checked.
        assertTrue(url, url.contains("/timeshift/${IptvPanelStub.USERNAME}/${IptvPanelStub.PASSWORD}/30/") && url.endsWith("/301"))
        assertEquals("Stand-in Kids", started.getStringExtra("channel_name"))
        assertTrue(started.getStringExtra("stream_name") in listOf("Cartoon Morning", "Story Time", "Little Explorers"))

        // The replay player (its names and back control: CatchupActivityTest) asks the stand-in for that URL.
        ActivityScenario.launch<CatchupActivity>(started).use {
            // Strips the server base from the URL, then waits until the server has logged a
            // request starting with that path, which shows the player fetched exactly the URL it
            // was given.
            compose.waitUntil(10_000) { IptvPanelStub.requests().any { it.startsWith(url.substringAfter(IptvPanelStub.start())) } }
        }
    }
}
