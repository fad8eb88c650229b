/*
 * Persists notification state in one private SharedPreferences file: a device ID, an FCM token, a
 * realtime-service flag and a capped set of seen notification IDs. Strings are trimmed on save and
 * on read, and getters return an empty string rather than null when nothing is stored. Every write
 * uses apply(), so the change is visible in memory at once and written to disk later. Seen IDs are
 * stored as decimal strings, and only positive IDs are checked or recorded.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores local notification reconciliation state that must survive app restarts,
 * background polling and FCM delivery.
 */
object NotificationStateStore {

    private const val PREFS_NAME = "tvplus_notification_prefs"
    private const val PREF_DEVICE_ID = "device_id"
    private const val PREF_SEEN_IDS = "seen_notification_ids"
    private const val PREF_REALTIME_SERVICE_ENABLED = "realtime_notification_service_enabled"
    private const val PREF_FCM_TOKEN = "fcm_push_token"
    /**
     * Upper bound on stored seen IDs, enforced in markNotificationSeen.
     */
    private const val MAX_SEEN_IDS = 200

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveDeviceId(context: Context, deviceId: String) {
        prefs(context).edit().putString(PREF_DEVICE_ID, deviceId.trim()).apply()
    }

    /**
     * A missing key reads as ""; a stored " abc " reads back as "abc".
     */
    fun getDeviceId(context: Context): String =
        prefs(context).getString(PREF_DEVICE_ID, null).orEmpty().trim()

    fun clearDeviceId(context: Context) {
        prefs(context).edit().remove(PREF_DEVICE_ID).apply()
    }

    fun setRealtimeServiceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(PREF_REALTIME_SERVICE_ENABLED, enabled).apply()
    }

    fun isRealtimeServiceEnabled(context: Context): Boolean =
        prefs(context).getBoolean(PREF_REALTIME_SERVICE_ENABLED, false)

    fun saveFcmToken(context: Context, token: String) {
        prefs(context).edit().putString(PREF_FCM_TOKEN, token.trim()).apply()
    }

    fun getFcmToken(context: Context): String =
        prefs(context).getString(PREF_FCM_TOKEN, null).orEmpty().trim()

    fun clearFcmToken(context: Context) {
        prefs(context).edit().remove(PREF_FCM_TOKEN).apply()
    }

    fun isNotificationSeen(context: Context, notificationId: Long): Boolean {
        // Zero or negative IDs always count as unseen.
        if (notificationId <= 0L) return false
        val seen = prefs(context).getStringSet(PREF_SEEN_IDS, emptySet()).orEmpty()
        return seen.contains(notificationId.toString())
    }

    fun markNotificationSeen(context: Context, notificationId: Long) {
        if (notificationId <= 0L) return

        val prefs = prefs(context)
        // Copies into a new set because Android forbids modifying the set returned by
        // getStringSet.
        val updated = prefs.getStringSet(PREF_SEEN_IDS, emptySet()).orEmpty().toMutableSet()
        updated.add(notificationId.toString())

        // This keeps at most MAX_SEEN_IDS entries, the highest ids. With 201 entries, exactly one
        // (the lowest) is dropped.
        val trimmed = if (updated.size > MAX_SEEN_IDS) {
            // Sorts numerically rather than as text, so "100" ranks above "99".
            updated.toList()
                .sortedBy { it.toLong() }
                .takeLast(MAX_SEEN_IDS)
                .toSet()
        } else {
            updated
        }

        prefs.edit().putStringSet(PREF_SEEN_IDS, trimmed).apply()
    }

    fun clearSeenNotifications(context: Context) {
        prefs(context).edit().remove(PREF_SEEN_IDS).apply()
    }

    fun hasValidDeviceId(context: Context): Boolean {
        val deviceId = getDeviceId(context)
        // "Not Available" counts as having no ID, the same value the scheduler and worker reject.
        return deviceId.isNotBlank() && deviceId != "Not Available"
    }
}
