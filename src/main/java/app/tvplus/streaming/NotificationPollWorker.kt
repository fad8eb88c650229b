package app.tvplus.streaming

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background worker that polls pending notifications for the stored device ID
 * through [NotificationDeliveryCoordinator].
 *
 * Uses WorkManager for reliable background scheduling that survives app process death
 * and device reboots.
 */
class NotificationPollWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * These preference names match NotificationStateStore's private keys and must stay equal to
     * them.
     */
    companion object {
        private const val TAG = "NotificationPollWorker"
        const val WORK_NAME = "tvplus_notification_poll"
        const val PREFS_NAME = "tvplus_notification_prefs"
        const val PREF_DEVICE_ID = "device_id"
        const val PREF_SEEN_IDS = "seen_notification_ids"
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext

        // Pick up the device ID stored when polling was scheduled
        val deviceId = NotificationStateStore.getDeviceId(ctx)
        // getDeviceId already trims, so isEmpty also rejects blank IDs. Returning success instead
        // of retry keeps WorkManager from backing off on a run that cannot proceed.
        if (deviceId.isEmpty() || deviceId == "Not Available") {
            Log.d(TAG, "No valid device ID stored – skipping background poll.")
            return Result.success()
        }

        val httpClient = NetworkModule.provideHttpClient()
        val trialService = TrialRequestService(httpClient)
        val notifHelper = LocalNotificationHelper(ctx)

        return try {
            NotificationDeliveryCoordinator.pollPending(
                context = ctx,
                deviceId = deviceId,
                trialRequestService = trialService,
                notificationHelper = notifHelper
            )
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Background notification poll failed: ${e.message}", e)
            // Retry reschedules this run using the request's backoff policy.
            Result.retry()
        } finally {
            // A new client is built on every run, so it is closed whether the poll succeeds or
            // throws.
            httpClient.close()
        }
    }
}
