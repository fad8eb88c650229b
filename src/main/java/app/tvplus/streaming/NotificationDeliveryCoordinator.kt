/*
 * Shows server-sent notifications to the user, either by fetching a device's pending list or by
 * handling one pushed message, and sends both through the private deliver routine. Each message
 * passes through a fixed order of steps: id check, seen check in NotificationStateStore, system
 * display, foreground-state update, server acknowledgement, and finally marking it seen and
 * invoking the optional callback. Results count only messages that finish every step. A failure at
 * any step leaves the id unmarked, so the same message can be processed again on a later call.
 */
package app.tvplus.streaming

import android.content.Context
import android.util.Log

object NotificationDeliveryCoordinator {
    private const val TAG = "NotificationDelivery"

    /**
     * Returns how many messages were fully delivered. A null, unsuccessful or empty response
     * returns 0. Messages are handled one after another in server order, and a failed message is
     * simply not counted. For example, with three pending messages of which one is already seen,
     * the result is 2.
     */
    suspend fun pollPending(
        context: Context,
        deviceId: String,
        trialRequestService: TrialRequestService,
        notificationHelper: LocalNotificationHelper = LocalNotificationHelper(context),
        onDelivered: ((RemoteNotificationMessage) -> Unit)? = null
    ): Int {
        val response = trialRequestService.fetchPendingNotifications(deviceId)
        if (response == null) {
            Log.w(TAG, "pollPending: fetchPendingNotifications returned null for deviceId=$deviceId")
            return 0
        }
        if (!response.success) {
            Log.w(TAG, "pollPending: server returned success=false: ${response.message}")
            return 0
        }
        if (response.notifications.isEmpty()) {
            Log.d(TAG, "pollPending: no pending notifications for deviceId=$deviceId")
            return 0
        }

        Log.d(TAG, "pollPending: ${response.notifications.size} notification(s) pending")
        var delivered = 0
        response.notifications.forEach { notification ->
            if (
                deliver(
                    context = context,
                    deviceId = deviceId,
                    notification = notification,
                    trialRequestService = trialRequestService,
                    notificationHelper = notificationHelper,
                    onDelivered = onDelivered
                )
            ) {
                delivered += 1
            }
        }
        Log.d(TAG, "pollPending: delivered $delivered/${response.notifications.size}")
        return delivered
    }

    /**
     * Handles a single pushed message. Unlike pollPending, the device id used for acknowledgement
     * comes from NotificationStateStore instead of a parameter.
     */
    suspend fun deliverPush(
        context: Context,
        notification: RemoteNotificationMessage,
        trialRequestService: TrialRequestService,
        notificationHelper: LocalNotificationHelper = LocalNotificationHelper(context),
        onDelivered: ((RemoteNotificationMessage) -> Unit)? = null
    ): Boolean {
        return deliver(
            context = context,
            deviceId = NotificationStateStore.getDeviceId(context),
            notification = notification,
            trialRequestService = trialRequestService,
            notificationHelper = notificationHelper,
            onDelivered = onDelivered
        )
    }

    /**
     * Returns true only when the message was shown, acknowledged (or acknowledgement was skipped)
     * and marked seen. Any earlier exit returns false without touching the seen state.
     */
    private suspend fun deliver(
        context: Context,
        deviceId: String,
        notification: RemoteNotificationMessage,
        trialRequestService: TrialRequestService?,
        notificationHelper: LocalNotificationHelper,
        onDelivered: ((RemoteNotificationMessage) -> Unit)?
    ): Boolean {
        val notificationId = notification.notificationId
        Log.d(TAG, "deliver: id=$notificationId title='${notification.title}' imageUrl=${notification.imageUrl}")
        // Ids of zero or below are rejected before the seen lookup, display or acknowledgement, so
        // they never reach the stored seen state.
        if (notificationId <= 0L) {
            Log.w(TAG, "deliver: skipping – invalid notificationId=$notificationId (check @SerialName mapping)")
            return false
        }
        if (NotificationStateStore.isNotificationSeen(context, notificationId)) {
            Log.d(TAG, "deliver: skipping – already seen id=$notificationId")
            return false
        }

        // If display fails, the method returns before acknowledging. The server then still lists
        // the message as pending, and a later poll can try again.
        val displayed = notificationHelper.showNotification(notification)
        if (!displayed) {
            Log.w(TAG, "deliver: showNotification returned false for id=$notificationId (permission denied?)")
            return false
        }
        // The foreground state is updated only after the system notification was actually shown.
        ForegroundNotificationState.showNotification(
            id = notificationId,
            title = notification.title,
            message = notification.message,
            imageUrl = notification.imageUrl
        )

        // Without a usable device id or service there is nothing to acknowledge, so delivery counts as done.
        val trimmedDeviceId = deviceId.trim()
        val acknowledged = when {
            trimmedDeviceId.isEmpty() || trimmedDeviceId == "Not Available" -> true
            trialRequestService == null -> true
            else -> {
                val response = trialRequestService.acknowledgeNotification(trimmedDeviceId, notificationId)
                Log.d(TAG, "deliver: ack result for id=$notificationId → success=${response?.success} msg=${response?.message}")
                // A null response counts as a failed acknowledgement, the same as success=false.
                response?.success == true
            }
        }
        if (!acknowledged) {
            Log.w(TAG, "deliver: ack failed for id=$notificationId – notification will retry next poll")
            return false
        }

        // The id is marked seen only after acknowledgement. A message that was shown but not
        // acknowledged therefore passes the seen check on the next call and is shown again.
        NotificationStateStore.markNotificationSeen(context, notificationId)
        onDelivered?.invoke(notification)
        Log.d(TAG, "deliver: successfully delivered id=$notificationId")
        return true
    }
}
