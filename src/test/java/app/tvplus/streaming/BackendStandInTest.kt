package app.tvplus.streaming

import androidx.compose.runtime.mutableStateOf
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub

/** The app's calls to its backend, answered by the backend stand-in over HTTPS under the app's own host names. */
@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = BackendStub.start()
        @JvmStatic @AfterClass fun stopBackend() = BackendStub.stop()
    }

    private val client = NetworkModule.provideHttpClient()
    private val service = TrialRequestService(client)

    private suspend fun <T> eventually(check: suspend () -> T?): T =
        withTimeout(10_000) { while (true) { check()?.let { return@withTimeout it }; delay(100) }; error("unreachable") }

    @Test
    fun theLicenceCheckRefusesStatusCredentialsAndTheTrialCode() = runBlocking {
        val deviceId = "aa:bb:cc:dd:ee:01"
        val status = service.checkDeviceStatus(deviceId)!!
        assertEquals(0 to 0, status.trial_status to status.plan_status)
        assertNull(service.fetchCredentials(deviceId))
        assertFalse(Credentials.loadFromDatabase(service, deviceId))

        assertTrue(service.sendTrialEmailCode(deviceId, " viewer@mail.example ").success)
        val code = BackendStub.lastEmailCode("AABBCCDDEE01")!!
        assertFalse(service.verifyTrialEmailCode(deviceId, "viewer@mail.example", code, "+351912345678").success)
    }

    @Test
    fun presenceEventsShowTheDeviceOnlineUntilItStops() = runBlocking {
        val presence = DevicePresenceManager(service)
        presence.start("aa:bb:cc:dd:ee:02", appVersion = "1.0", deviceType = "tv")
        val online = eventually { service.fetchOnlineDevices()?.devices?.find { it.deviceId == "AABBCCDDEE02" } }
        assertEquals("tv", online.deviceType)
        presence.shutdown()
        eventually { service.fetchOnlineDevices()?.takeIf { list -> list.devices.none { it.deviceId == "AABBCCDDEE02" } } }
        Unit
    }

    @Test
    fun aQueuedNotificationIsPendingUntilAcknowledged() = runBlocking {
        val deviceId = "aa:bb:cc:dd:ee:03"
        val id = BackendStub.queueNotification("AABBCCDDEE03", "Maintenance", "Tonight at 2:00", "https://media-host.example/images/n.png")
        val pending = service.fetchPendingNotifications(deviceId)!!.notifications.single()
        assertEquals(id to "Maintenance", pending.notificationId to pending.title)
        assertTrue(service.acknowledgeNotification(deviceId, id)!!.success)
        assertTrue(service.fetchPendingNotifications(deviceId)!!.notifications.isEmpty())
    }

    @Test
    fun aPayPalOrderGivesAnApprovalUrlAndPaymentStaysUnpaidUntilMarkedPaid() = runBlocking {
        val deviceId = "AABBCCDDEE04"
        val approvalUrl = mutableStateOf("")
        val error = mutableStateOf("")
        val qr = mutableStateOf(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).asImageBitmap())
        PayPalOrderCreator(
            mapOf("3 months" to 3), client, ApplicationProvider.getApplicationContext(), mutableStateOf("3 months"),
            deviceId, approvalUrl, qr, error, mutableStateOf(true),
        ).createOrder()
        assertTrue(approvalUrl.value, approvalUrl.value.startsWith("https://"))
        assertEquals("" to 300, error.value to qr.value.width)

        val confirmed = MutableStateFlow(false)
        val poll = launch { PaymentStatusPoller.pollPaymentStatus(client, deviceId, confirmed) }
        delay(6_000)
        assertFalse(confirmed.value)
        BackendStub.markPaid(deviceId, 3)
        withTimeout(10_000) { confirmed.first { it } }
        poll.cancel()
    }
}
