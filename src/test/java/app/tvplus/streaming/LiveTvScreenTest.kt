package app.tvplus.streaming

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvPanelStub
import stubs.StubTls

/** Live TV as a new user meets it, behind the licence check: the test's own credentials, the IPTV stand-in second. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LiveTvScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var panel: String

    @Before
    fun credentials() {
        AppLanguageStore.saveAndApply(ApplicationProvider.getApplicationContext(), "en")
        // Clears favourites, hidden categories and the last channel left by earlier tests.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tvplus_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        // The speed badge's HTTPS calls go through the stand-ins' TLS set-up (the JDK's own fails under Robolectric).
        StubTls.serverContext
        panel = IptvPanelStub.start()
        // The first server refuses connections: the screen must move on to the panel.
        runBlocking { Credentials.loadFromDatabase(TrialRequestService(credentialsResponder("http://127.0.0.1:1,$panel")), "AABBCCDDEEFF") }
    }

    @After
    fun clear() = Credentials.clear()

    private fun streamRequests(id: Int) = IptvPanelStub.requests().count { it.startsWith("/live/${IptvPanelStub.USERNAME}/${IptvPanelStub.PASSWORD}/$id") }

    @Test
    fun browseSearchPlayAndSeeTheGuide() {
        ActivityScenario.launch(LiveTvActivity::class.java).use {
            // Category labels carry their channel count in parentheses, which the waits match on.
            compose.waitForText("News (3)")
            compose.waitForText("Sports (2)")
            compose.waitForText("Local Radio Feed")
            compose.onNodeWithText("Search", substring = true).performClick()
            compose.onNode(hasSetTextAction()).performTextInput("world")
            compose.waitForText("Local Radio Feed", present = false)
            // Counted before the click, so any later increase can only come from this channel
            // being played.
            val before = streamRequests(102)
            compose.onNodeWithText("Stand-in World News").performClick()
            compose.waitForText("Interview Hour")
            // Keeps giving the player time, up to 100 text waits, while no new request has
            // arrived; once one has, the remaining rounds do nothing.
            repeat(100) { if (streamRequests(102) == before) compose.waitForText("Stand-in World News") }
            assertTrue(streamRequests(102) > before)
        }
    }

    @Test
    fun favouriteHiddenCategoryAndLastChannelSurviveARestart() {
        ActivityScenario.launch(LiveTvActivity::class.java).use {
            compose.waitForText("Sports (2)")
            compose.onNodeWithText("Sports (2)").performClick()
            compose.waitForText("Stand-in Motor")
            compose.onNodeWithText("Stand-in Motor").performClick()
            compose.waitForText("Race Day")
            compose.onNodeWithText("Add to favorites").performClick()
            // Favouriting the channel must raise the favourites label to a count of 1.
            compose.waitForText("Favorites (1)")
            compose.onNodeWithText("Show or hide categories").performClick()
            compose.onNodeWithText("Kids").performClick()
            compose.onNodeWithText("Close").performClick()
            // Hiding Kids in the dialog must remove its label from the category list.
            compose.waitForText("Kids (1)", present = false)
            compose.onNodeWithText("Favorites (1)").performClick()
            compose.waitForText("Stand-in Sports One", present = false)
            compose.waitForText("Stand-in Motor")
        }
        // The second launch sees the preferences the first one wrote, because @Before does not run
        // again in between.
        ActivityScenario.launch(LiveTvActivity::class.java).use {
            compose.waitForText("Favorites (1)")
            // The remove label shows the restored channel is still a favourite, and Race Day shows
            // that its guide loaded.
            compose.waitForText("Remove from favorites")
            compose.waitForText("Kids (1)", present = false)
            compose.waitForText("Race Day")
        }
    }
}
