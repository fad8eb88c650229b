/*
 * Handles Firebase Cloud Messaging callbacks. New tokens go to FirebasePushManager. Incoming
 * messages with a title or message are handed to a PushMessageDeliveryWorker job rather than
 * processed in the callback. Fields come from the data payload first and fall back to the
 * notification payload. Work is named per notification id, so a redelivery with the same id
 * replaces any pending job.
 */
package app.tvplus.streaming

import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TvplusFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FirebasePushManager.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.toRemoteNotificationMessage() ?: return
        val work = OneTimeWorkRequest.Builder(PushMessageDeliveryWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putLong(PushMessageDeliveryWorker.KEY_NOTIFICATION_ID, notification.notificationId)
                    .putString(PushMessageDeliveryWorker.KEY_TITLE, notification.title)
                    .putString(PushMessageDeliveryWorker.KEY_MESSAGE, notification.message)
                    .putString(PushMessageDeliveryWorker.KEY_CREATED_AT, notification.createdAt)
                    .build(),
            )
            .build()
        // REPLACE cancels unfinished work under the same name, so only the most recently enqueued
        // copy for an id is kept.
        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            "${PushMessageDeliveryWorker.WORK_NAME_PREFIX}${notification.notificationId}",
            ExistingWorkPolicy.REPLACE,
            work,
        )
        Log.d(TAG, "Enqueued push delivery work for notificationId=${notification.notificationId}")
    }

    private fun RemoteMessage.toRemoteNotificationMessage(): RemoteNotificationMessage? {
        // Trimmed data values are used when non-blank; otherwise the notification payload's title
        // or body is taken untrimmed, or empty if there is none.
        val title = data["title"].orEmpty().trim()
            .ifBlank { notification?.title.orEmpty() }
        val message = data["message"].orEmpty().trim()
            .ifBlank { notification?.body.orEmpty() }
        // Messages whose title and message are both blank yield null and are dropped by the
        // caller.
        if (title.isBlank() && message.isBlank()) return null
        // A missing or non-numeric notificationId falls back to the current time in milliseconds,
        // and createdAt stays null when absent.
        return RemoteNotificationMessage(
            notificationId = data["notificationId"]?.toLongOrNull() ?: System.currentTimeMillis(),
            title = title,
            message = message,
            createdAt = data["createdAt"],
        )
    }

    companion object {
        private const val TAG = "TvplusFirebaseMsgSvc"
    }
}
