/*
 * Drives the unauthorised screen and the plan purchase dialog with the app's real HTTP client
 * against BackendStub, which is started once for the class. The trial part asks for a code, reads
 * the code the backend recorded for the device and expects verification to refuse it. The plan
 * part waits for the payment QR code and succeeds only after the test marks the device paid.
 */
package app.tvplus.streaming

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.AfterClass
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub

/** The UNAUTHORIZED screen against the licence and billing stand-ins, with the app's own HTTP client. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrialAndPlanStandInTest {
    companion object {
        @JvmStatic @BeforeClass
        fun start() = BackendStub.start()

        @JvmStatic @AfterClass
        fun stop() = BackendStub.stop()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val deviceId = "AA:BB:CC:DD:EE:05"

    private fun string(id: Int) = rule.activity.getString(id)
    /**
     * Polls for up to 20 s; waitUntil throws if the text never shows.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theStandInSendsACodeRefusesItAndAPlanIsPaidOnlyWhenMarked() {
        val client = NetworkModule.provideHttpClient()
        // The rule's activity gets new content, so the screen is tested apart from MainActivity's
        // own flow.
        rule.runOnUiThread { rule.activity.setContent { UnauthorizedScreen(client, TrialRequestService(client), deviceId) } }
        // Matching both the label and an editable node picks the email field itself rather than
        // other text that shares the label.
        rule.onNode(hasText(string(R.string.trial_email)) and hasSetTextAction()).performTextInput("viewer@example.org")
        rule.onNodeWithText(string(R.string.trial_send_code)).performScrollTo().performClick()
        waitForText("Code sent")
        // The code is the backend's record for this device id, which is why the same id is passed
        // to the screen.
        val code = BackendStub.lastEmailCode(deviceId)
        assertNotNull(code)
        rule.onNode(hasText(string(R.string.trial_code)) and hasSetTextAction()).performTextInput(code!!)
        rule.onNodeWithText(string(R.string.trial_verify)).performClick()
        waitForText("Code not accepted")

        rule.runOnUiThread { rule.activity.setContent { BuyPlanDialog(client, deviceId) {} } }
        rule.onNodeWithText(string(R.string.buy_plan_1_month)).performClick()
        waitForText(string(R.string.buy_plan_waiting))
        rule.onNodeWithContentDescription(string(R.string.buy_plan_scan)).assertExists()
        // Until this call the dialog stays in its waiting state.
        BackendStub.markPaid(deviceId)
        waitForText(string(R.string.buy_plan_success))
    }
}
