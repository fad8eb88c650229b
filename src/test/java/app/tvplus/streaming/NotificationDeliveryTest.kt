/*
 * Runs the notification paths end to end against a backend that is started once per class. The
 * paths are a manager's poll, a push message handled through the messaging service, the scheduled
 * poll worker, push token registration, the foreground service that polls while the app is in the
 * background, delivery without permission, and device presence. Each test queues a notification
 * for its own device id, so the tests do not see each other's queues, and then waits in real time
 * with waitFor while the main looper is idled. A delivery is checked three ways: the posted system
 * notification, the in-app banner flow, and the backend's pending list being empty after
 * acknowledgement.
 */
package app.tvplus.streaming

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

/** Notifications (poll and push), their acknowledgement and device presence against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationDeliveryTest {
    companion object {
        /**
         * The backend is shared by every test in the class, which is why each test uses a
         * different device id.
         */
        @JvmStatic @BeforeClass fun startBackend() = BackendStub.start()
        @JvmStatic @AfterClass fun stopBackend() = BackendStub.stop()
    }

    /**
     * Each test instance gets a fresh client, which close() shuts.
     */
    private val client = NetworkModule.provideHttpClient()
    private val service = TrialRequestService(client)
    /**
     * The list is synchronized because the collector appends on a Default-dispatcher thread while
     * the assertions read it on the test thread.
     */
    private val banners = Collections.synchronizedList(mutableListOf<ForegroundNotificationState.NotificationData>())
    /**
     * UNDISPATCHED starts collect while the instance is being constructed, before any test body
     * runs, so no banner emitted during the test is missed.
     */
    private val collector = CoroutineScope(Dispatchers.Default).apply {
        launch(start = CoroutineStart.UNDISPATCHED) { ForegroundNotificationState.notification.collect { banners += it } }
    }

    @After
    fun close() {
        // Cancelling keeps the collector from outliving its test.
        collector.cancel()
        client.close()
    }

    /**
     * Reads the backend's pending list directly; the !! fails the test if the call returned null.
     */
    private fun pending(deviceId: String) = runBlocking { service.fetchPendingNotifications(deviceId)!!.notifications }

    @Test
    fun aQueuedNotificationIsShownOnceAndAcknowledged() {
        grantNotifications()
        val deviceId = "AA:BB:CC:DD:EE:11"
        val id = BackendStub.queueNotification(deviceId, "Tonight", "Final at 21:00", "https://backend.example/img/final.png")
        val manager = DeviceNotificationManager(appContext, service)
        // Once started, the manager polls by itself; the test only waits for the seen flag.
        manager.start(deviceId)
        // The seen flag is set only after acknowledgement (see the test with the unknown id), so
        // the pending list can be checked as soon as the flag is set.
        waitFor("acknowledgement") { NotificationStateStore.isNotificationSeen(appContext, id) }
        manager.shutdown()
        assertTrue(pending(deviceId).isEmpty())

        // single() fails if the notification was posted more than once.
        val shown = postedNotifications().single()
        assertEquals("Tonight", shown.title)
        assertEquals(LocalNotificationHelper.CHANNEL_ID, shown.channelId)
        waitFor("banner") { banners.isNotEmpty() }
        assertEquals(ForegroundNotificationState.NotificationData(id, "Tonight", "Final at 21:00", "https://backend.example/img/final.png"), banners.single())
        // The next poll, or the same id coming back as a push, shows nothing again.
        assertEquals(0, runBlocking { NotificationDeliveryCoordinator.pollPending(appContext, deviceId, service) })
        // The device id is stored before deliverPush is called, as in every test where a push is
        // delivered.
        NotificationStateStore.saveDeviceId(appContext, deviceId)
        // false means the push delivered nothing, because the id was already seen.
        assertFalse(runBlocking {
            NotificationDeliveryCoordinator.deliverPush(appContext, RemoteNotificationMessage(id, "Tonight", "again"), service)
        })
        // There is still only one posted notification after both repeats.
        assertEquals(1, postedNotifications().size)
    }

    @Test
    fun aPushMessageGoesThroughTheDeliveryWorkerToTheSameDelivery() {
        grantNotifications()
        val deviceId = "AA:BB:CC:DD:EE:12"
        NotificationStateStore.saveDeviceId(appContext, deviceId)
        val id = BackendStub.queueNotification(deviceId, "Push", "New series added")
        // The data keys are the fields the messaging service reads; the id is sent as a string.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .setData(mapOf("notificationId" to id.toString(), "title" to "Push", "message" to "New series added"))
            .build()
        // Robolectric builds the service so that onMessageReceived runs with a real Context; the
        // message is handled off this thread, which is why the wait below is long.
        Robolectric.buildService(TvplusFirebaseMessagingService::class.java).create().get().onMessageReceived(message)

        // WorkManager runs PushMessageDeliveryWorker, which shows and acknowledges it.
        waitFor("acknowledgement", 30_000) { pending(deviceId).isEmpty() && NotificationStateStore.isNotificationSeen(appContext, id) }
        assertEquals("New series added", postedNotifications().single().text)
        waitFor("banner") { banners.any { it.id == id } }
    }

    @Test
    fun theScheduledBackgroundPollDeliversForTheStoredDevice() {
        grantNotifications()
        val deviceId = "AA:BB:CC:DD:EE:17"
        val id = BackendStub.queueNotification(deviceId, "Background", "Polled by WorkManager")
        // schedule enqueues unique work under WORK_NAME; exactly one entry must exist, waiting to
        // run.
        NotificationScheduler.schedule(appContext, deviceId)
        val scheduled = WorkManager.getInstance(appContext).getWorkInfosForUniqueWork(NotificationPollWorker.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.single().state)

        // The worker is built directly and its doWork is awaited, instead of waiting for
        // WorkManager to run it.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker<NotificationPollWorker>().doWork() })
        // (The catch-up run WorkManager may start meanwhile finds the same notification; either one completes it.)
        waitFor("acknowledgement") { NotificationStateStore.isNotificationSeen(appContext, id) }
        assertEquals("Background", postedNotifications().single().title)
        assertTrue(pending(deviceId).isEmpty())
    }

    @Test
    fun aNewPushTokenIsRegisteredForTheStoredDevice() {
        NotificationStateStore.saveDeviceId(appContext, "AA:BB:CC:DD:EE:15")
        Robolectric.buildService(TvplusFirebaseMessagingService::class.java).create().get().onNewToken("token-15")
        // The backend keys tokens by the device id without colons, so AA:BB:CC:DD:EE:15 is looked
        // up as AABBCCDDEE15.
        waitFor("registration") { BackendStub.pushTokens()["AABBCCDDEE15"] == "token-15" }
    }

    @Test
    fun inTheBackgroundTheRealtimeServicePollsAsAForegroundService() {
        grantNotifications()
        val deviceId = "AA:BB:CC:DD:EE:16"
        val id = BackendStub.queueNotification(deviceId, "Live", "Match starts")
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // While the app is in the foreground, enable must not start the service, so
        // nextStartedService stays null.
        RealtimeNotificationServiceController.onAppForegroundStateChanged(appContext, true)
        RealtimeNotificationServiceController.enable(appContext, deviceId)
        assertNull(app.nextStartedService)

        // Going to the background starts the service; Robolectric only records the start, so the
        // recorded intent is used to create and start it here.
        RealtimeNotificationServiceController.onAppForegroundStateChanged(appContext, false)
        val service = Robolectric.buildService(NotificationForegroundService::class.java, app.nextStartedService)
            .create().startCommand(0, 1)
        // The service must have called startForeground with id 7001.
        assertEquals(7001, shadowOf(service.get()).lastForegroundNotificationId)
        waitFor("acknowledgement") { NotificationStateStore.isNotificationSeen(appContext, id) }
        // Filtering by CHANNEL_ID skips the service's own foreground notification and keeps the
        // delivered one.
        assertEquals("Live", postedNotifications().single { it.channelId == LocalNotificationHelper.CHANNEL_ID }.title)

        RealtimeNotificationServiceController.onAppForegroundStateChanged(appContext, true)
        // Coming back to the foreground stops the service; nextStoppedService holds the stop
        // intent.
        assertEquals(NotificationForegroundService::class.java.name, app.nextStoppedService.component!!.className)
        // destroy finishes the lifecycle that buildService began.
        service.destroy()
    }

    @Test
    fun withoutPermissionOrAcknowledgementNothingCountsAsDeliveredAndTheNextPollRetries() {
        val deviceId = "AA:BB:CC:DD:EE:13"
        val id = BackendStub.queueNotification(deviceId, "Later", "Shown once allowed")
        // Without POST_NOTIFICATIONS the poll delivers nothing and acknowledges nothing, so the id
        // stays pending.
        assertEquals(0, runBlocking { NotificationDeliveryCoordinator.pollPending(appContext, deviceId, service) })
        assertTrue(postedNotifications().isEmpty())
        assertEquals(listOf(id), pending(deviceId).map { it.notificationId })

        grantNotifications()
        // The stand-in does not know this id: it is shown, but not acknowledged, so not marked seen.
        NotificationStateStore.saveDeviceId(appContext, deviceId)
        val unknown = RemoteNotificationMessage(9_999_999, "Push", "Unknown to the server")
        // false: the push is shown but not acknowledged, so it does not count as delivered.
        assertFalse(runBlocking { NotificationDeliveryCoordinator.deliverPush(appContext, unknown, service) })
        assertFalse(NotificationStateStore.isNotificationSeen(appContext, unknown.notificationId))

        // Now that permission is granted, the retry delivers the queued notification and empties
        // the pending list.
        assertEquals(1, runBlocking { NotificationDeliveryCoordinator.pollPending(appContext, deviceId, service) })
        assertTrue(pending(deviceId).isEmpty())
    }

    @Test
    fun presenceStartHeartbeatAndStopReachTheStandIn() {
        val deviceId = "AA:BB:CC:DD:EE:14"
        val scheduler = TestCoroutineScheduler()
        // The presence loop runs on a test dispatcher, so its 60 s delay passes only when the
        // scheduler is advanced; SupervisorJob keeps a failing child from cancelling the scope.
        val presence = DevicePresenceManager(service, CoroutineScope(SupervisorJob() + UnconfinedTestDispatcher(scheduler)))
        // The backend lists the device under its id without colons.
        fun listed() = runBlocking { service.fetchOnlineDevices()!!.devices.filter { it.deviceId == "AABBCCDDEE14" } }

        presence.start(deviceId, DevicePresenceManager.appVersion(appContext), "tv")
        waitFor("start") { listed().isNotEmpty() }
        val started = listed().single()
        assertEquals("tv", started.deviceType)
        assertEquals(android.os.Build.MODEL, started.deviceModel)

        // The heartbeat comes 60 s (scheduler time) after start; a second of real time tells its timestamp apart.
        Thread.sleep(1_100)
        // advanceTimeBy moves virtual time up to the heartbeat, and runCurrent runs whatever is
        // due at that instant.
        scheduler.advanceTimeBy(60_000)
        scheduler.runCurrent()
        // The same sessionId shows that the heartbeat refreshed the existing session instead of
        // starting a new one.
        waitFor("heartbeat") { listed().single().lastSeenEpochSeconds > started.lastSeenEpochSeconds }
        assertEquals(started.sessionId, listed().single().sessionId)

        // stop must remove the device from the online list.
        presence.stop()
        waitFor("stop") { listed().isEmpty() }

        // Shutting down while a session runs still delivers its stop event.
        presence.start(deviceId, DevicePresenceManager.appVersion(appContext), "tv")
        waitFor("second start") { listed().isNotEmpty() }
        // The device leaving the list proves that shutdown sent the stop event for the running
        // session.
        presence.shutdown()
        waitFor("shutdown") { listed().isEmpty() }
    }
}
