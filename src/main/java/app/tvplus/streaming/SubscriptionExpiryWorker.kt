package app.tvplus.streaming

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit

/**
 * Background worker that monitors subscription and trial expiry,
 * and sends notifications to the user at key intervals.
 *
 * ─── Notification schedule ──────────────────────────────────────────────────
 *
 * TRIAL users:
 *   [SENT] 3 hours remaining  → warning notification
 *   [SENT] 1 hour remaining   → critical notification
 *
 * PAID users:
 *   [SENT] 5 days remaining   → first warning
 *   [SENT] 4 days remaining
 *   [SENT] 3 days remaining
 *   [SENT] 2 days remaining
 *   [SENT] 1 day remaining
 *   [SENT] 0 days remaining   → final "expires today" notification
 *
 * After expiry: message stops — no repeated notifications.
 * Each key fires exactly once, tracked via SharedPreferences.
 * When the expiry date changes, flags reset.
 *
 * ─── Background mechanism ───────────────────────────────────────────────────
 *
 * Runs every 1 hour via WorkManager, independent of app process state.
 */
class SubscriptionExpiryWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "SubscriptionExpiryWorker"
        const val WORK_NAME = "tvplus_subscription_expiry_check"
        const val CHANNEL_ID = "tvplus_subscription_expiry"
        private const val CHANNEL_NAME = "Subscription Expiry"

        const val PREFS_NAME = "tvplus_expiry_notif_prefs"

        // SharedPrefs keys — per-period sent flags
        private const val KEY_TRIAL_3H_SENT = "trial_3h_sent"
        private const val KEY_TRIAL_1H_SENT = "trial_1h_sent"
        private const val KEY_PAID_DAY_PREFIX = "paid_day_"   // e.g. paid_day_5, paid_day_0…

        // SharedPrefs keys — track whether expiry date changed
        private const val KEY_LAST_TRIAL_FINISH = "last_trial_finish"
        private const val KEY_LAST_PLAN_EXPIRY = "last_plan_expiry"

        // Notification IDs — one per period event
        private const val NOTIF_TRIAL_3H = 9001
        private const val NOTIF_TRIAL_1H = 9002
        // Paid notification IDs: NOTIF_PAID_BASE + daysRemaining (5→9015, 4→9014, … 0→9010)
        private const val NOTIF_PAID_BASE = 9010

        // Server timezone (+02:00)
        private val SERVER_TZ = ZoneOffset.of("+02:00")

        // ── Date parsing helpers ──

        fun parseDateTime(value: String?): Instant? {
            // Instant.parse accepts only text with a 'Z' or offset. Anything without a zone falls
            // through and is read as server time (+02:00).
            val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            try {
                return Instant.parse(v)
            } catch (e: Exception) {
                // fall back to a local date-time in server time
            }
            try {
                // Lets "yyyy-MM-dd HH:mm:ss" parse as ISO local date-time.
                val normalized = v.replace(' ', 'T')
                return LocalDateTime.parse(
                    normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME
                ).toInstant(SERVER_TZ)
            } catch (e: DateTimeParseException) {
                return null
            }
        }

        fun parsePlanExpiry(value: String?): Instant? {
            val v = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            parseDateTime(v)?.let { return it }
            return try {
                // A date-only value, or one with an unparseable time, keeps just the date. It is
                // treated as ending at 23:59:59 server time, so the 0-day bucket spans that last
                // day.
                val datePart = v.substringBefore(' ').substringBefore('T')
                val ld = LocalDate.parse(datePart)
                ld.atTime(23, 59, 59).toInstant(SERVER_TZ)
            } catch (e: Exception) {
                null
            }
        }

        // ── Scheduling ────────────────────────────────────────────────────────

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The 1-hour period requires a connected network. With KEEP, calling schedule again
            // leaves an existing request and its timing untouched.
            val work = PeriodicWorkRequestBuilder<SubscriptionExpiryWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
            Log.d(TAG, "Subscription expiry worker scheduled (1h interval).")
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Subscription expiry worker cancelled.")
        }

        /**
         * Wipe all "sent" flags so the full initial notification set fires again.
         */
        fun resetSentFlags(context: Context) {
            // Also removes the stored expiry values. The next run therefore sees a change and
            // resets the flags again before checking.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply()
        }

        /**
         * Detect when the server returns a different expiry than last recorded and reset
         * notification flags so notifications re-fire for the new period.
         */
        private fun resetIfExpiryChanged(context: Context, status: DeviceStatusResponse) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val currentTrialFinish = status.trial_finish_time?.trim().orEmpty()
            val currentPlanExpiry = status.plan_expired_date?.trim().orEmpty()
            val lastTrialFinish = prefs.getString(KEY_LAST_TRIAL_FINISH, "").orEmpty()
            val lastPlanExpiry = prefs.getString(KEY_LAST_PLAN_EXPIRY, "").orEmpty()

            // Compares raw trimmed strings, so the same instant in a different text format also
            // counts as a change. Null and blank are treated alike. The first run, with nothing
            // stored yet, resets whenever either field is present.
            if (currentTrialFinish != lastTrialFinish || currentPlanExpiry != lastPlanExpiry) {
                val editor = prefs.edit()
                // Remove all "sent" flags regardless of value
                editor.remove(KEY_TRIAL_3H_SENT)
                editor.remove(KEY_TRIAL_1H_SENT)
                // Matches the 0..5 range accepted by checkPaidExpiry.
                for (d in 0..5) editor.remove("$KEY_PAID_DAY_PREFIX$d")
                // Store new tracked values
                editor.putString(KEY_LAST_TRIAL_FINISH, currentTrialFinish)
                editor.putString(KEY_LAST_PLAN_EXPIRY, currentPlanExpiry)
                editor.apply()
                Log.d(TAG, "Expiry period changed – notification flags reset.")
            }
        }
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val deviceId = NotificationStateStore.getDeviceId(ctx)
        // "Not Available" is handled like a missing ID. Success is returned so WorkManager does
        // not retry until the next period.
        if (deviceId.isNullOrBlank() || deviceId == "Not Available") {
            Log.d(TAG, "No valid device ID – skipping expiry check.")
            return Result.success()
        }

        val client = NetworkModule.provideHttpClient()
        return try {
            val trialService = TrialRequestService(client)
            val result = trialService.checkDeviceStatus(deviceId)
            // A null status is not retried, unlike a thrown exception.
            if (result == null) {
                Log.w(TAG, "Status response null – skipping.")
                return Result.success()
            }
            // If the server info changed (period ended / new subscription), reset
            // all sent-notification flags so the new period starts fresh.
            resetIfExpiryChanged(ctx, result)
            checkAndNotify(ctx, result)
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Expiry check failed: ${e.message}", e)
            // Any exception, including one from checkAndNotify, schedules a retry with backoff.
            // Flags already written stay set.
            Result.retry()
        } finally {
            // Runs on every path, including the early return inside try.
            client.close()
        }
    }

    private fun checkAndNotify(context: Context, status: DeviceStatusResponse) {
        val now = Instant.now()
        val trialFinish = parseDateTime(status.trial_finish_time)
        val paidExpiry = parsePlanExpiry(status.plan_expired_date)

        // Active trial: trial_status == 1, has a finish time, not yet elapsed
        val isActiveTrial = status.trial_status == 1
            && trialFinish != null
            && now <= trialFinish

        // Active paid: plan_status == 1, has an expiry, trial not currently active
        val isActivePaid = status.plan_status == 1
            && paidExpiry != null
            && now <= paidExpiry
            && (trialFinish == null || now > trialFinish)

        // A trial with a future finish time takes precedence. Paid reminders start only after the
        // trial finish has passed, and isActivePaid also requires that when trial_status is not 1.
        when {
            isActiveTrial -> checkTrialExpiry(context, now, trialFinish!!)
            isActivePaid -> checkPaidExpiry(context, now, paidExpiry!!)
            else -> { /* expired or no active subscription – no notification */ }
        }
    }

    private fun checkTrialExpiry(context: Context, now: Instant, finishAt: Instant) {
        // Negative once the finish time has passed, so neither window matches.
        val secsLeft = finishAt.epochSecond - now.epochSecond
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 3 hours (10 800 s) → fire once, when secsLeft is within the window [0, 10801)
        if (secsLeft in 0..10800 && !prefs.getBoolean(KEY_TRIAL_3H_SENT, false)) {
            // Truncates, so 7 199 s reads as 1 hour. The floor of 1 avoids showing "0 hour(s)" in
            // the final hour.
            val hours = (secsLeft / 3600).coerceAtLeast(1)
            showExpiryNotification(
                context,
                NOTIF_TRIAL_3H,
                title = "Trial ending soon",
                message = "Your trial expires in approximately $hours hour(s). Upgrade to keep watching."
            )
            // The flag is written even when showExpiryNotification returned early for lack of
            // permission. That window is then not retried.
            prefs.edit().putBoolean(KEY_TRIAL_3H_SENT, true).apply()
        }

        // 1 hour (3 600 s) → fire once, escalated
        if (secsLeft in 0..3600 && !prefs.getBoolean(KEY_TRIAL_1H_SENT, false)) {
            // 59 s left gives 0, which is shown as 1 min.
            val mins = (secsLeft / 60).coerceAtLeast(1)
            showExpiryNotification(
                context,
                NOTIF_TRIAL_1H,
                title = "Trial expiring in $mins min",
                message = "Your trial is about to end. Renew now to continue streaming."
            )
            prefs.edit().putBoolean(KEY_TRIAL_1H_SENT, true).apply()
        }
    }

    private fun checkPaidExpiry(context: Context, now: Instant, expireAt: Instant) {
        val secsLeft = expireAt.epochSecond - now.epochSecond
        // Integer division truncates toward zero. For example, 431 999 s left gives 4, and 432 000
        // s left gives 5. A day bucket therefore covers a full 24 h ending at expireAt, not a
        // calendar day.
        val daysLeft = (secsLeft / 86400).toInt()

        // Only act within the 5-down-to-0 window; anything ≥6 days or <0 is silent.
        if (daysLeft !in 0..5) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // One flag per day bucket. If no run happens during a bucket, that day's notification is
        // skipped rather than sent later.
        val sentKey = "$KEY_PAID_DAY_PREFIX$daysLeft"

        if (prefs.getBoolean(sentKey, false)) return  // already sent for this day

        val title: String
        val message: String
        when (daysLeft) {
            5 -> {
                title = "Subscription expiring"
                message = "Your subscription expires in 5 days. Renew soon to avoid interruption."
            }
            in 1..4 -> {
                title = "Subscription expiring"
                message =
                    "Your subscription expires in $daysLeft day(s). Renew now to keep watching."
            }
            0 -> {
                title = "Subscription expiring"
                message = "Your subscription expires today! Renew now to keep watching."
            }
            else -> return  // future safety net
        }

        // Distinct IDs (9010 to 9015) keep each day's notification separate instead of replacing
        // the previous one.
        showExpiryNotification(context, NOTIF_PAID_BASE + daysLeft, title, message)
        prefs.edit().putBoolean(sentKey, true).apply()
    }

    private fun showExpiryNotification(
        context: Context,
        notifId: Int,
        title: String,
        message: String
    ) {
        // Only API 33+ gates notifications behind a runtime permission. Older versions post
        // without this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            )
            if (granted != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted – skipping.")
                return
            }
        }
        ensureExpiryChannel(context)

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Using notifId as the request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT therefore cannot overwrite another notification's intent.
        val tapPending = PendingIntent.getActivity(
            context, notifId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.app)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(tapPending)
            .build()

        NotificationManagerCompat.from(context).notify(notifId, notification)
        Log.d(TAG, "Expiry notification posted: id=$notifId title=$title")
    }

    private fun ensureExpiryChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once. Later runs do not change the importance or settings of
        // an existing channel.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts about upcoming trial or subscription expiry"
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
        }
    }
}
