/*
 * Asks NotificationDeliveryCoordinator to deliver pending notifications for one device id every 15
 * seconds, using a loop on a background IO coroutine. start launches that single loop, and stop
 * cancels it and forgets the device. shutdown also cancels the scope, so a later start launches
 * nothing that runs.
 */
package app.tvplus.streaming

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DeviceNotificationManager(
    context: Context,
    private val trialRequestService: TrialRequestService
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private var currentDeviceId: String? = null
    private val notificationHelper = LocalNotificationHelper(appContext)

    fun start(deviceId: String) {
        val normalized = deviceId.trim()
        // The id is trimmed first, so "  abc " and "abc" count as one device. Blank ids and the
        // literal "Not Available" start nothing.
        if (normalized.isBlank() || normalized == "Not Available") return

        // Calling start again for the device already being polled keeps the running loop. Any
        // other id cancels the old loop first.
        if (pollJob?.isActive == true && currentDeviceId == normalized) {
            return
        }

        stop()
        currentDeviceId = normalized
        pollJob = scope.launch {
            while (isActive) {
                try {
                    pollOnce(normalized)
                } catch (error: Throwable) {
                    Log.w("DeviceNotification", "Poll failed, continuing loop: ${error.message}", error)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        currentDeviceId = null
    }

    fun shutdown() {
        stop()
        scope.cancel()
    }

    private suspend fun pollOnce(deviceId: String) {
        NotificationDeliveryCoordinator.pollPending(
            context = appContext,
            deviceId = deviceId,
            trialRequestService = trialRequestService,
            notificationHelper = notificationHelper
        )
    }

    companion object {
        private const val POLL_INTERVAL_MS = 15_000L
    }
}
