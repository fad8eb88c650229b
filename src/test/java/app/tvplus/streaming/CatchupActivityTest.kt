/*
 * Drives CatchupActivity under Robolectric using intents built by replayIntent. A blank replay_url
 * must leave the activity finishing right after setup. A non-blank one must show the channel_name
 * and stream_name extras as text, and its Close control must finish the activity. English is
 * applied before each test so that the Close content description matches.
 */
package app.tvplus.streaming

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The replay player: plays the URL it is given, shows channel and programme, back closes it. */
@RunWith(RobolectricTestRunner::class)
class CatchupActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun language() = AppLanguageStore.saveAndApply(ApplicationProvider.getApplicationContext(), "en")

    /**
     * Every intent carries the same channel and programme extras, so only replay_url changes
     * between tests, and it may be null or blank.
     */
    private fun replayIntent(url: String?) =
        Intent(ApplicationProvider.getApplicationContext(), CatchupActivity::class.java)
            .putExtra("replay_url", url).putExtra("channel_name", "News 24").putExtra("stream_name", "Evening Bulletin")

    @Test
    fun aBlankReplayUrlFinishesAtOnce() {
        // setup() runs the lifecycle through resume, so a URL made only of spaces must already
        // have the activity finishing by the time setup returns.
        val activity = Robolectric.buildActivity(CatchupActivity::class.java, replayIntent("  ")).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showsChannelAndProgrammeAndTheBackControlCloses() {
        ActivityScenario.launch<CatchupActivity>(replayIntent("http://127.0.0.1:9/timeshift/demo/secret/45/2024-03-10:23-59/7")).use { scenario ->
            compose.onNodeWithText("News 24").assertExists()
            compose.onNodeWithText("Evening Bulletin").assertExists()
            compose.onNodeWithContentDescription("Close").performClick()
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
