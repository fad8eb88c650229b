/*
 * Runs as a foreground service that polls NotificationDeliveryCoordinator for one device id every
 * 15 seconds. onStartCommand first promotes the service to the foreground, then takes the device
 * id from the intent extra or the stored value, and either stops the service or starts the poll
 * loop. The HTTP client and TrialRequestService are created lazily and shared by every poll.
 * onDestroy cancels the loop and closes the client.
 */
package app.tvplus.streaming

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NotificationForegroundService : Service() {

    companion object {
        const val EXTRA_DEVICE_ID = "extra_device_id"
        private const val TAG = "NotifForegroundSvc"
        private const val SERVICE_NOTIFICATION_ID = 7001
        private const val POLL_INTERVAL_MS = 15_000L
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher suits
     * the blocking network polls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient: HttpClient by lazy { NetworkModule.provideHttpClient() }
    private val trialRequestService: TrialRequestService by lazy { TrialRequestService(httpClient) }
    private val notificationHelper: LocalNotificationHelper by lazy {
        LocalNotificationHelper(applicationContext)
    }

    private var pollJob: Job? = null
    private var currentDeviceId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promotion happens before any early return, so even the stop path enters the foreground
        // state that Android expects from a service started as a foreground service.
        ServiceCompat.startForeground(
            this,
            SERVICE_NOTIFICATION_ID,
            notificationHelper.buildRealtimeServiceNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )

        val incomingDeviceId = intent
            ?.getStringExtra(EXTRA_DEVICE_ID)
            ?.trim()
            .orEmpty()
        val deviceId = if (incomingDeviceId.isNotBlank()) {
            incomingDeviceId
        } else {
            NotificationStateStore.getDeviceId(applicationContext)
        }

        // START_NOT_STICKY keeps the system from recreating a service that has no usable device
        // id.
        if (deviceId.isBlank() || deviceId == "Not Available") {
            stopSelf()
            return START_NOT_STICKY
        }

        NotificationStateStore.saveDeviceId(applicationContext, deviceId)
        startPolling(deviceId)
        // With START_STICKY the system may restart the service with a null intent. The id saved
        // just above is then read back through the fallback.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        RealtimeNotificationServiceController.reconcile(applicationContext)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        pollJob?.cancel()
        serviceScope.cancel()
        httpClient.close()
        super.onDestroy()
    }

    private fun startPolling(deviceId: String) {
        // A repeated start with the same id leaves the running loop alone, while a different id
        // cancels it and starts a new loop.
        if (pollJob?.isActive == true && currentDeviceId == deviceId) return
        pollJob?.cancel()
        currentDeviceId = deviceId
        pollJob = serviceScope.launch {
            while (isActive) {
                try {
                    NotificationDeliveryCoordinator.pollPending(
                        context = applicationContext,
                        deviceId = deviceId,
                        trialRequestService = trialRequestService,
                        notificationHelper = notificationHelper
                    )
                } catch (error: Throwable) {
                    // Catching Throwable keeps one failed poll from ending the loop. If
                    // cancellation is caught here, the following delay throws again and the loop
                    // ends.
                    Log.w(TAG, "Foreground service poll failed: ${error.message}", error)
                }
                // The first poll runs immediately. Each interval is measured from the end of the
                // previous poll, so the actual spacing between polls is 15 seconds plus the time
                // the poll took.
                delay(POLL_INTERVAL_MS)
            }
        }
    }
}
