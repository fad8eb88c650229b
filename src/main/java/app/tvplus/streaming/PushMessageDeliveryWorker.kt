/*
 * Runs as a WorkManager job that rebuilds a push notification from its input Data and passes it to
 * NotificationDeliveryCoordinator. Each run creates its own HTTP client for TrialRequestService
 * and closes it in finally, whatever the outcome. A payload that cannot be read ends as success so
 * it is never retried, while any thrown failure asks WorkManager to retry.
 */
package app.tvplus.streaming

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters

class PushMessageDeliveryWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val payload = readPayload(inputData) ?: return Result.success()
        val client = NetworkModule.provideHttpClient()
        return try {
            NotificationDeliveryCoordinator.deliverPush(
                context = applicationContext,
                notification = payload,
                trialRequestService = TrialRequestService(client)
            )
            Result.success()
        } catch (throwable: Throwable) {
            Log.w(TAG, "Push delivery work failed: ${throwable.message}", throwable)
            Result.retry()
        } finally {
            client.close()
        }
    }

    private fun readPayload(data: Data): RemoteNotificationMessage? {
        val title = data.getString(KEY_TITLE).orEmpty()
        val message = data.getString(KEY_MESSAGE).orEmpty()
        val createdAt = data.getString(KEY_CREATED_AT)
        val rawNotificationId = data.getLong(KEY_NOTIFICATION_ID, 0L)
        // A missing id reads as the default 0, so an absent or non-positive id rejects the
        // payload, as does a blank title together with a blank message. createdAt may stay null.
        if (rawNotificationId <= 0L) return null
        if (title.isBlank() && message.isBlank()) return null
        return RemoteNotificationMessage(
            notificationId = rawNotificationId,
            title = title,
            message = message,
            createdAt = createdAt
        )
    }

    companion object {
        private const val TAG = "PushDeliveryWorker"
        /**
         * The enqueuing side must write its Data under these same keys, or readPayload finds no id
         * and the work ends without delivering anything.
         */
        const val KEY_TITLE = "key_title"
        const val KEY_MESSAGE = "key_message"
        const val KEY_CREATED_AT = "key_created_at"
        const val KEY_NOTIFICATION_ID = "key_notification_id"
        const val WORK_NAME_PREFIX = "tvplus_push_delivery_"
    }
}
