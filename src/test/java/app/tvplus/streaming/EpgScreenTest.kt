package app.tvplus.streaming

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import android.content.Context
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWifiInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvPanelStub
import stubs.OwnResponder

/** The programme guide behind the licence check: the screen asks the test's own responder for credentials. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class EpgScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun device() {
        // Sends Robolectric's log output to stdout so it shows in the test report.
        ShadowLog.stream = System.out
        // English strings, so every text lookup below matches.
        AppLanguageStore.saveAndApply(ApplicationProvider.getApplicationContext(), "en")
        val wifi = ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setMacAddress("aa:bb:cc:dd:ee:ff") })
    }

    /**
     * Tries up to 120 binds, one second apart, and returns as soon as one succeeds. Only a
     * BindException is retried; any other failure propagates at once. If every try fails, no
     * responder runs and the test fails on missing text.
     */
    private fun respond(credentials: Boolean) {
        // 127.0.0.1:443 may still be held by another test JVM on a shared machine: wait for it.
        repeat(120) {
            try {
                return OwnResponder.start { path, _, _ ->
                    if (credentials && path.contains("credentials_fetch")) {
                        200 to """{"username":"${IptvPanelStub.USERNAME}","password":"${IptvPanelStub.PASSWORD}","server_urls":"${IptvPanelStub.start()}"}"""
                    } else 404 to """{"success":false,"message":"no credentials"}"""
                }
            } catch (busy: java.net.BindException) {
                Thread.sleep(1000)
            }
        }
    }

    @After
    fun stop() {
        OwnResponder.stop()
        Credentials.clear()
    }

    @Test
    fun categoriesChannelsWithMarkersProgrammesAndSearch() {
        respond(credentials = true)
        ActivityScenario.launch(EpgActivity::class.java).use {
            compose.waitForText("Sports")
            compose.waitForText("Local Radio Feed")
            // Every News channel has a marker; the one without an EPG id has a dim one (checked in EpgRulesTest).
            assertEquals(3, compose.onAllNodesWithText("EPG").fetchSemanticsNodes().size)
            compose.onNodeWithText("Stand-in World News").performClick()
            compose.waitForText("Interview Hour")
            // A substring match on ":00 - " shows that a formatted time range appeared without
            // depending on the hours the zone produces.
            compose.waitForText(":00 - ", substring = true)
            compose.onNodeWithText("Search").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("radio")
            // Typing "radio" must drop a news channel from the list while keeping the radio one.
            compose.waitForText("Stand-in News 24", present = false)
            compose.waitForText("Local Radio Feed")
            compose.onNodeWithText("Sports").performClick()
            compose.waitForText("Stand-in Motor")
            // After switching category no channel is chosen, so the placeholder prompt is back.
            assertTrue(compose.onAllNodesWithText("Select a channel to see its programmes").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun withoutCredentialsTheErrorShows() {
        respond(credentials = false)
        ActivityScenario.launch(EpgActivity::class.java).use {
            // The responder answers 404 to every path, which the screen shows as its connection
            // error.
            compose.waitForText("Connection error. Check your internet connection.")
        }
    }
}
