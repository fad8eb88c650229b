package app.tvplus.streaming

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Manages scheduling and cancelling of the background [NotificationPollWorker].
 */
object NotificationScheduler {

    private const val TAG = "NotificationScheduler"
    /**
     * Resolves to "tvplus_notification_poll_catch_up", separate unique work from the periodic
     * poll.
     */
    private const val CATCH_UP_WORK_NAME = "${NotificationPollWorker.WORK_NAME}_catch_up"

    /**
     * Schedule periodic background polling with [deviceId].
     * Safe to call multiple times; WorkManager deduplicates by [NotificationPollWorker.WORK_NAME].
     */
    fun schedule(context: Context, deviceId: String) {
        // This is the same sentinel check as NotificationStateStore.hasValidDeviceId.
        if (deviceId.isBlank() || deviceId == "Not Available") {
            Log.w(TAG, "schedule() called with invalid deviceId – skipping.")
            return
        }

        // Store the device ID so the worker can pick it up
        NotificationStateStore.saveDeviceId(context, deviceId)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodicWork = PeriodicWorkRequest.Builder(
            NotificationPollWorker::class.java,
            15,        // minimum allowed by WorkManager
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // With KEEP, an existing periodic request is left untouched. A changed device ID still
        // takes effect because the worker reads it from preferences on each run.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            NotificationPollWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,  // keep existing if already scheduled
            periodicWork
        )

        // This runs a poll soon after scheduling instead of waiting up to a full period. REPLACE
        // makes repeated calls swap the pending catch-up rather than stack runs.
        triggerCatchUp(context)
        Log.d(TAG, "Background notification poll scheduled for deviceId=$deviceId")
    }

    /**
     * Reconciles the periodic worker with the currently stored device ID.
     * Safe to call repeatedly without creating duplicate work.
     */
    fun reconcile(context: Context) {
        val deviceId = NotificationStateStore.getDeviceId(context)
        if (deviceId.isBlank() || deviceId == "Not Available") {
            // Cancelling also removes the stored ID and any pending catch-up.
            cancel(context)
            return
        }

        schedule(context, deviceId)
    }

    /**
     * Cancel any scheduled background polling and clear the stored device ID.
     */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(NotificationPollWorker.WORK_NAME)
        // The catch-up is separate unique work, so cancelling the periodic name alone would leave
        // it queued.
        WorkManager.getInstance(context).cancelUniqueWork(CATCH_UP_WORK_NAME)
        NotificationStateStore.clearDeviceId(context)
        Log.d(TAG, "Background notification poll cancelled.")
    }

    private fun triggerCatchUp(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val catchUpWork = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            CATCH_UP_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            catchUpWork
        )
    }
}
