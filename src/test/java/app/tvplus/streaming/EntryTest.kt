/*
 * Drives MainActivity's entry flow: the first-launch language picker, the authorisation check and
 * the main menu. Some tests use the activity as it starts, with no backend answering. Others
 * replace its content through showEntry with AppEntry on a mock client answered by statusAnswer.
 * Credentials are cleared after each test. waitForText waits up to 20 seconds and, if it fails,
 * reports what the screen shows.
 */
package app.tvplus.streaming

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.LayoutDirection
import androidx.test.core.app.ActivityScenario
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The entry: language gate, authorisation and main menu, as MainActivity composes them. */
@RunWith(RobolectricTestRunner::class)
class EntryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val deviceId = "AA:BB:CC:DD:EE:FF"

    @After
    fun clear() = Credentials.clear()

    /**
     * Wraps the timeout so that a failure lists the screen's text from screenText instead of a
     * bare timeout.
     */
    private fun waitForText(text: String) = try {
        rule.waitUntil(20_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; shown: " + screenText(rule), e)
    }

    private fun string(id: Int) = rule.activity.getString(id)

    /** Shows AppEntry with the test's own answers in place of the backend. */
    private fun showEntry(intent: Intent? = null, handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData): (Intent?) -> Unit {
        val client: HttpClient = testClient(handler)
        // The intent lives in Compose state, so the returned function can hand AppEntry a new
        // intent and recompose it.
        val intentState = mutableStateOf(intent)
        AppLanguageStore.saveAndApply(rule.activity, "en")
        // setContent has to run on the UI thread, and ProvideAppLanguage wraps AppEntry so the
        // English just saved takes effect.
        rule.runOnUiThread { rule.activity.setContent { ProvideAppLanguage { AppEntry(client, deviceId, intentState.value) } } }
        return { intentState.value = it }
    }

    /**
     * status_check reports a matching device with the given trial_status and no plan;
     * credentials_fetch returns credentials with a single server URL; any other path gets an empty
     * object.
     */
    private fun MockRequestHandleScope.statusAnswer(request: HttpRequestData, trial: Int) = when {
        request.url.encodedPath.contains("status_check") -> respondJson("""{"device_id_match":true,"trial_status":$trial,"plan_status":0}""")
        request.url.encodedPath.contains("credentials_fetch") ->
            respondJson("""{"username":"demo","password":"secret","server_urls":"http://127.0.0.1:1"}""")
        else -> respondJson("{}")
    }

    @Test
    fun firstLaunchShowsThePickerAndTheChoiceIsSavedAndApplied() {
        rule.onNodeWithText("Welcome").assertExists()
        rule.onNodeWithText("Portugues").performClick()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        // Choosing Portugues stores the tag pt.
        assertEquals("pt", AppLanguageStore.getSelectedLanguageTag(rule.activity))
        // With no backend reachable the check ends in CONNECTION_ERROR, shown in Portuguese.
        waitForText("Tentar novamente")

        // The next start reads the saved choice: Arabic, laid out right-to-left.
        AppLanguageStore.saveAndApply(rule.activity, "ar")
        // Launches a second MainActivity while the rule's activity is still running, so two retry
        // nodes can exist at once.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("إعادة المحاولة")
            // The running activity follows the new language too; the last node is the new start's.
            val retry = rule.onAllNodesWithText("إعادة المحاولة").onLast().fetchSemanticsNode()
            assertEquals(LayoutDirection.Rtl, retry.layoutInfo.layoutDirection)
        }
    }

    @Test
    fun withNoServerTheCheckIsAConnectionErrorWithRetry() {
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        waitForText("Retry")
        rule.onNodeWithText(string(R.string.connection_error_message)).assertExists()
        // Retrying with no server reachable fails again and brings Retry back.
        rule.onNodeWithText("Retry").performClick()
        waitForText("Retry")
    }

    @Test
    fun aRefusedCheckShowsTheUnauthorizedScreen() {
        val paths = mutableListOf<String>()
        // Records every request path; trial 0 together with plan 0 is the refused case.
        showEntry { paths += it.url.encodedPath; statusAnswer(it, trial = 0) }
        waitForText(string(R.string.entry_unauthorized_title))
        rule.onNodeWithText(string(R.string.trial_send_code)).assertExists()
        rule.onNodeWithText(string(R.string.buy_plan_title)).assertExists()
        // Without a trial or plan in force no credentials are asked for.
        assertTrue(paths.contains("/api/v1/status_check/index.php"))
        assertFalse(paths.any { it.contains("credentials_fetch") })
    }

    @Test
    fun aGrantedCheckShowsTheMenuAndEachEntryOpensItsSection() {
        val returnTo = showEntry { statusAnswer(it, trial = 1) }
        waitForText(string(R.string.menu_live_tv))
        // A granted check loads credentials, so the shared server list holds the one URL from
        // credentials_fetch.
        assertEquals(listOf("http://127.0.0.1:1"), Credentials.SERVER_URLS)
        val targets = mapOf(
            R.string.menu_live_tv to LiveTvActivity::class.java,
            R.string.menu_movies to MoviesActivity::class.java,
            R.string.menu_series to SeriesActivity::class.java,
            R.string.menu_epg to EpgActivity::class.java,
            R.string.menu_downloads to DownloadActivity::class.java,
        )
        // Each menu label must start its own activity, and nextStartedActivity consumes one intent
        // per click.
        targets.forEach { (label, target) ->
            rule.onNodeWithText(string(label)).performClick()
            assertEquals(target.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        }
        // Catch-up is shown inside the entry; a new intent (navigateToMainMenu) returns to the menu.
        rule.onNodeWithText(string(R.string.catch_up_title)).performClick()
        rule.onNodeWithText(string(R.string.menu_live_tv)).assertDoesNotExist()
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        rule.runOnUiThread { returnTo(Intent(rule.activity, MainActivity::class.java)) }
        rule.onNodeWithText(string(R.string.menu_live_tv)).assertExists()
    }

    @Test
    fun aNotificationTapShowsItsBanner() {
        // This test launches its own MainActivity instead of using showEntry, so it saves English
        // itself.
        AppLanguageStore.saveAndApply(rule.activity, "en")
        // The notification extras on a launch intent make the entry show a banner, which Close
        // dismisses.
        val tap = Intent(rule.activity, MainActivity::class.java)
            .putExtra("notificationId", 7L)
            .putExtra("notificationTitle", "Maintenance tonight")
            .putExtra("notificationMessage", "Service pauses at 02:00")
        ActivityScenario.launch<MainActivity>(tap).use {
            waitForText("Maintenance tonight")
            rule.onNodeWithText("Service pauses at 02:00").assertExists()
            rule.onNodeWithText(string(R.string.common_close)).performClick()
            rule.onNodeWithText("Maintenance tonight").assertDoesNotExist()
        }
    }
}
