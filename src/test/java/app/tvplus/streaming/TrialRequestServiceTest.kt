/*
 * Tests TrialRequestService directly against canned ktor responses. It checks how the device id is
 * normalised, that nothing is sent for an id the service rejects, and how HTTP errors, network
 * exceptions and incomplete credentials come back as null or as a failed result with a message.
 */
package app.tvplus.streaming

import io.ktor.client.engine.mock.respondError
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrialRequestServiceTest {
    private val sent = mutableListOf<HttpRequestData>()
    /**
     * A hard cast: a body that is not TextContent throws and fails the test.
     */
    private fun HttpRequestData.text() = (body as TextContent).text

    @Test
    fun deviceIdIsSentAsTwelveHexDigitsAndABadIdSendsNothing() = runBlocking {
        val service = TrialRequestService(testClient { sent += it; respondJson("""{"device_id_match":true,"trial_status":1,"plan_status":0}""") })
        val status = service.checkDeviceStatus("aa-bb-cc-dd-ee-ff")!!
        assertEquals(1, status.trial_status)
        // "aa-bb-cc-dd-ee-ff" goes out upper-cased with the dashes dropped.
        assertTrue(sent.single().text().contains("\"AABBCCDDEEFF\""))
        assertFalse(service.checkDeviceStatus("aa-bb-cc-dd-ee-ff-00")!!.device_id_match)
        assertNull(service.fetchCredentials("not a mac"))
        assertEquals("Invalid deviceId", service.sendTrialEmailCode("xyz", "a@b.c").message)
        // Only the first call reached the server. The seven-octet id, the non-MAC fetch and the
        // code send were all answered locally.
        assertEquals(1, sent.size)
    }

    @Test
    fun failuresComeBackAsNullOrAsANotOkMessage() = runBlocking {
        val broken = TrialRequestService(testClient { respondError(HttpStatusCode.InternalServerError, "boom") })
        assertNull(broken.checkDeviceStatus("AABBCCDDEEFF"))
        assertNull(broken.fetchCredentials("AABBCCDDEEFF"))
        val sendFailure = broken.sendTrialEmailCode("AABBCCDDEEFF", "a@b.c")
        assertFalse(sendFailure.success)
        // The error response's body text becomes the failure message.
        assertEquals("boom", sendFailure.message)
        val offline = TrialRequestService(testClient { throw java.io.IOException("offline") })
        assertEquals("Network error", offline.verifyTrialEmailCode("AABBCCDDEEFF", "a@b.c", "123456", "").message)
        val blank = TrialRequestService(testClient { respondJson("""{"username":"u","password":"","server_urls":"http://x"}""") })
        assertNull(blank.fetchCredentials("AABBCCDDEEFF"))
    }

    @Test
    fun aCodeSendReportsTheServersResendDelay() = runBlocking {
        val service = TrialRequestService(testClient { respondJson("""{"success":true,"message":"sent","resendAfterSeconds":45,"extra":1}""") })
        // The padded e-mail and the unknown "extra" field must not stop the send from succeeding.
        val result = service.sendTrialEmailCode("AABBCCDDEEFF", " a@b.c ")
        assertTrue(result.success)
        assertEquals(45, result.resendAfterSeconds)
    }
}
