/*
 * Exercises the trial and plan-purchase screens under Robolectric. Each test hands a screen a
 * testClient whose handler picks canned JSON from the request's path or action, and most handlers
 * also record the request in sent so its body can be checked afterwards. showTrialForm and
 * sendCodeAndEnter walk the e-mail-code form in the order the screen needs: e-mail, send, wait for
 * the server's message, code, verify. waitForText is where every test waits for the UI to catch
 * up. show swaps the activity's content, so one test can show several screens in turn, and
 * Credentials is cleared after each test.
 */
package app.tvplus.streaming

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.ktor.client.request.HttpRequestData
import io.ktor.http.content.TextContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** The UNAUTHORIZED screen: free trial by email code and buying a plan, against the test's own answers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrialAndPlanTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A colon-separated MAC; the first test expects it in request bodies as AABBCCDDEEFF, with the
     * colons dropped.
     */
    private val deviceId = "AA:BB:CC:DD:EE:FF"
    /**
     * Requests seen by the recording handlers, oldest first; tests read last() for the newest body
     * and isEmpty() to show that nothing went out.
     */
    private val sent = mutableListOf<HttpRequestData>()

    @After
    fun clear() = Credentials.clear()

    private fun string(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun waitForText(text: String) = try {
        // Polls the semantics tree for up to 20 s. On timeout it rethrows as an AssertionError
        // that lists what screenText returns and keeps the original cause.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("'$text' not shown; shown: " + screenText(rule), e)
    }
    private fun show(content: @Composable () -> Unit) = rule.runOnUiThread { rule.activity.setContent(content = content) }
    /**
     * A missing or non-text body reads as an empty string, so the contains checks fail as
     * assertions instead of throwing.
     */
    private fun HttpRequestData.text() = (body as? TextContent)?.text.orEmpty()

    private fun showTrialForm(id: String = deviceId, verifyAnswer: String = """{"success":false,"message":"Code not accepted"}""") {
        val service = TrialRequestService(testClient { request ->
            sent += request
            // send_email_code always succeeds with a 45 s resend delay. Every other request, that
            // is the verification, gets verifyAnswer, which by default refuses the code.
            if (request.url.parameters["action"] == "send_email_code") respondJson("""{"success":true,"message":"Code sent","resendAfterSeconds":45}""")
            else respondJson(verifyAnswer)
        })
        // The screen's own client answers {} and records nothing, so sent holds only the trial
        // service's requests.
        show { UnauthorizedScreen(testClient { respondJson("{}") }, service, id) }
    }

    private fun sendCodeAndEnter(code: String) {
        // Matching the label text together with a SetText action picks the input field itself, not
        // another node that shows the same label.
        rule.onNode(hasText(string(R.string.trial_email)) and hasSetTextAction()).performTextInput("viewer@example.org")
        rule.onNodeWithText(string(R.string.trial_send_code)).performScrollTo().performClick()
        // The code is typed only after the send has been answered and its message shown.
        waitForText("Code sent")
        rule.onNode(hasText(string(R.string.trial_code)) and hasSetTextAction()).performTextInput(code)
        rule.onNodeWithText(string(R.string.trial_verify)).performClick()
    }

    @Test
    fun aSentCodeOpensTheCodeDialogWithItsCountdownAndARefusedCodeKeepsIt() {
        showTrialForm()
        sendCodeAndEnter("123456")
        waitForText("Code not accepted")
        // Only the text before the number is matched, as a substring, so the check holds whatever
        // count the timer shows by then.
        rule.onNodeWithText(string(R.string.trial_resend_in, 45).substringBefore("45"), substring = true).assertExists()
        rule.onNodeWithText(string(R.string.trial_resend)).assertIsNotEnabled()
        rule.onNodeWithText(string(R.string.trial_verify)).assertExists()
        assertTrue(sent.last().text().contains("\"123456\""))
        assertTrue(sent.last().text().contains("\"AABBCCDDEEFF\""))
    }

    @Test
    fun anAcceptedCodeRestartsTheActivity() {
        showTrialForm(verifyAnswer = """{"success":true,"message":"Trial activated"}""")
        sendCodeAndEnter("654321")
        rule.waitUntil(10_000) { rule.activity.isFinishing }
        // A restart shows up as the activity finishing, with MainActivity as the next activity it
        // started.
        assertEquals(MainActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusalsOfTheFormAreShown() {
        // An id that is not a MAC address is refused before any request is sent.
        showTrialForm(id = "Not Available")
        // The send button starts disabled. After an e-mail is typed, the click shows the id
        // refusal, and sent stays empty.
        rule.onNodeWithText(string(R.string.trial_send_code)).assertIsNotEnabled()
        rule.onNode(hasText(string(R.string.trial_email)) and hasSetTextAction()).performTextInput("viewer@example.org")
        rule.onNodeWithText(string(R.string.trial_send_code)).performScrollTo().performClick()
        waitForText("Invalid deviceId")
        assertTrue(sent.isEmpty())

        // One refusing client serves both the screen and the service. The test expects the app's
        // string resource for an already-granted trial, not the server's message text.
        val granted = testClient { respondJson("""{"success":false,"message":"Trial already granted"}""") }
        show { UnauthorizedScreen(granted, TrialRequestService(granted), deviceId) }
        rule.onNode(hasText(string(R.string.trial_email)) and hasSetTextAction()).performTextInput("viewer@example.org")
        rule.onNodeWithText(string(R.string.trial_send_code)).performScrollTo().performClick()
        waitForText(string(R.string.trial_email_already_granted))
    }

    @Test
    fun aCreatedOrderShowsItsQrAndAFailedOneItsMessage() {
        var orders = 0
        val client = testClient { request ->
            sent += request
            // Branches are tried in order, so orders counts only create requests. The first gets
            // an error body, the second a non-JSON reply, and the third and later an approval URL.
            // Status checks always report unpaid, so the dialog keeps waiting.
            when {
                request.url.encodedPath.contains("check_payment_status") -> respondJson("""{"plan_status":0}""")
                ++orders == 1 -> respondJson("""{"error":"PayPal is unavailable"}""")
                orders == 2 -> respondJson("not json")
                else -> respondJson("""{"approval_url":"https://paypal.example/checkoutnow?token=T1","order_id":"T1"}""")
            }
        }
        show { BuyPlanDialog(client, deviceId) {} }
        rule.onNodeWithText(string(R.string.buy_plan_3_months)).performClick()
        waitForText("PayPal is unavailable")
        rule.onNodeWithText(string(R.string.buy_plan_3_months)).performClick()
        waitForText(string(R.string.buy_plan_paypal_order_error))
        rule.onNodeWithText(string(R.string.buy_plan_12_months)).performClick()
        waitForText(string(R.string.buy_plan_waiting))
        rule.onNodeWithContentDescription(string(R.string.buy_plan_scan)).assertExists()
        // The 12-month choice must reach the server as "months":12 in the last create-order body.
        assertTrue(sent.last { it.url.encodedPath.contains("create_paypal_order") }.text().contains("\"months\":12"))
    }

    @Test
    fun aPaidPlanReportsSuccessAndTheEntryChecksAgain() {
        var paid = false
        val client = testClient { request ->
            val path = request.url.encodedPath
            when {
                // paid is read on every request, so setting it mid-test turns the next
                // status_check and check_payment_status answers from plan_status 0 to 1.
                path.contains("status_check") -> respondJson("""{"device_id_match":true,"trial_status":0,"plan_status":${if (paid) 1 else 0}}""")
                path.contains("credentials_fetch") -> respondJson("""{"username":"demo","password":"secret","server_urls":"http://127.0.0.1:1"}""")
                path.contains("check_payment_status") -> respondJson("""{"plan_status":${if (paid) 1 else 0}}""")
                else -> respondJson("""{"approval_url":"https://paypal.example/checkoutnow?token=T2"}""")
            }
        }
        show { AppEntry(client, deviceId, null) }
        waitForText(string(R.string.buy_plan_title))
        rule.onNodeWithText(string(R.string.buy_plan_title)).performScrollTo().performClick()
        rule.onNodeWithText(string(R.string.buy_plan_1_month)).performClick()
        waitForText(string(R.string.buy_plan_waiting))
        // Flipping to paid while the dialog waits is what moves it to success. After that the
        // entry is expected to reach the main menu with the credentials answer.
        paid = true
        waitForText(string(R.string.buy_plan_success))
        waitForText(string(R.string.menu_live_tv))
    }
}
