/*
 * Builds and posts local notifications of two kinds: a silent, hidden, ongoing notification for a
 * service, and a high-priority notification for each remote message. Each public method first
 * creates its own channel if it is missing (Android O and later), so the channel exists before the
 * builder refers to it. showNotification checks the posting permission and replaces blank text
 * with defaults. It then downloads an optional image on the calling thread and derives both the
 * PendingIntent request code and the notification id from the message id.
 */
package app.tvplus.streaming

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.URL

class LocalNotificationHelper(private val context: Context) {

    /**
     * Returns the notification without posting it. Empty text, VISIBILITY_SECRET, low priority,
     * silent and only-alert-once keep this notification quiet and off the lock screen when it is
     * rebuilt.
     */
    fun buildRealtimeServiceNotification(): Notification {
        ensureRealtimeServiceChannel()

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A fixed request code of 0 with UPDATE_CURRENT means every call reuses and refreshes the
        // same PendingIntent.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(context, REALTIME_CHANNEL_ID)
            .setSmallIcon(R.drawable.app)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.app))
            .setContentTitle("")
            .setContentText("")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppPendingIntent)
            .build()
    }

    fun showNotification(message: RemoteNotificationMessage): Boolean {
        ensureNotificationChannel()
        // Returns false without posting when the permission is missing, but the channel has
        // already been created.
        if (!canPostNotifications()) return false

        // ifBlank also matches whitespace-only text, so a title of "  " is shown as the default
        // title.
        val safeTitle = message.title.ifBlank { "TVplus Message" }
        val safeMessage = message.message.ifBlank { "You have a new notification." }

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notificationId", message.notificationId)
            putExtra("notificationTitle", safeTitle)
            putExtra("notificationMessage", safeMessage)
            // The image URL extra is added only when it is non-empty. It is not trimmed here,
            // although the download below trims it.
            message.imageUrl
                ?.takeIf { it.isNotEmpty() }
                ?.let { putExtra("notificationImageUrl", it) }
        }
        // Masking to the low 31 bits turns the Long id into a non-negative Int. For example,
        // 0x100000005 becomes 5 and -1 becomes 2147483647. Ids that differ only above bit 30
        // therefore share one slot.
        val pendingIntentId = (message.notificationId and 0x7fffffffL).toInt()
        // A separate request code per message keeps UPDATE_CURRENT from overwriting the extras of
        // another message's pending intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            pendingIntentId,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationImage = message.imageUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { imageUrl ->
                try {
                    // Connecting and each read are capped at 10 seconds apiece, and this runs on
                    // the calling thread.
                    val connection = URL(imageUrl).openConnection().apply {
                        connectTimeout = 10_000
                        readTimeout = 10_000
                    }
                    connection.connect()
                    // decodeStream returns null for data it can't decode, which falls back to the
                    // app icon just as a failed download does.
                    connection.getInputStream().use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                } catch (error: Exception) {
                    // Any failure, such as a malformed URL, a timeout or an I/O error, is logged
                    // and treated as having no image, so the notification is still posted.
                    Log.w("LocalNotificationHelper", "Failed to fetch notification image: $imageUrl", error)
                    null
                }
            }

        val largeIconBitmap = notificationImage ?: BitmapFactory.decodeResource(
            context.resources,
            R.drawable.app
        )

        // With an image, the expanded view shows it as a big picture, hides the large icon and
        // uses the message as the summary. Without one, the expanded view shows the full message
        // text.
        val notificationImageStyle = if (notificationImage != null) {
            NotificationCompat.BigPictureStyle()
                .bigPicture(notificationImage)
                .bigLargeIcon(null as Bitmap?)
                .setSummaryText(safeMessage)
        } else {
            NotificationCompat.BigTextStyle().bigText(safeMessage)
        }

        // This uses the same request code, intent and flags as pendingIntent, so it resolves to
        // the same PendingIntent. The true argument marks it as high priority.
        val notificationFullScreenIntent = PendingIntent.getActivity(
            context,
            pendingIntentId,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // PRIORITY_MAX and DEFAULT_ALL take effect before Android O. From O onward, the channel's
        // IMPORTANCE_HIGH and its settings govern alerting.
        val built = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app)
            .setLargeIcon(largeIconBitmap)
            .setContentTitle(safeTitle)
            .setContentText(safeMessage)
            .setStyle(notificationImageStyle)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(notificationFullScreenIntent, true)
            .build()

        val manager = NotificationManagerCompat.from(context)
        // Reusing pendingIntentId as the notification id makes a later message with the same
        // masked id replace the earlier notification.
        manager.notify(pendingIntentId, built)
        return true
    }

    /**
     * Creates the admin channel once. When it already exists the method returns early, so later
     * edits to these settings reach only a channel that has not been created yet.
     */
    private fun ensureNotificationChannel() {
        // Notification channels exist only from Android O; on earlier versions the builder's
        // settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channelManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = channelManager.getNotificationChannel(CHANNEL_ID)
        if (existing != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications sent from TVplus admin panel"
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // setAllowBubbles requires API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(true)
            }
        }
        channelManager.createNotificationChannel(channel)
    }

    /**
     * Creates the low-importance, badge-free service channel under the same create-once rule.
     */
    private fun ensureRealtimeServiceChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channelManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = channelManager.getNotificationChannel(REALTIME_CHANNEL_ID)
        if (existing != null) return

        val channel = NotificationChannel(
            REALTIME_CHANNEL_ID,
            REALTIME_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Persistent status for TVplus real-time notification polling"
            setShowBadge(false)
        }
        channelManager.createNotificationChannel(channel)
    }

    private fun canPostNotifications(): Boolean {
        // Below Android 13 no runtime permission is needed to post, so this returns true. From 13
        // onward, the POST_NOTIFICATIONS grant decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val REALTIME_CHANNEL_ID = "tvplus_realtime_notification_service"
        private const val REALTIME_CHANNEL_NAME = "Realtime Notification Service"
        const val CHANNEL_ID = "tvplus_admin_notifications_v2"
        private const val CHANNEL_NAME = "Admin Notifications"
    }
}
