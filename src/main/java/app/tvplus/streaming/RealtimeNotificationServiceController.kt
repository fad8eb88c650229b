/*
 * Keeps the notification foreground service running only while realtime delivery is enabled, a
 * usable device id is saved and the app is in the background. Enable, disable and foreground
 * changes first update saved or in-memory state. Then reconcile reads that state back and either
 * starts or stops the service, so repeated calls settle on the same outcome.
 */
package app.tvplus.streaming

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

internal object RealtimeNotificationServiceController {

    fun enable(context: Context, deviceId: String) {
        val appContext = context.applicationContext
        NotificationStateStore.saveDeviceId(appContext, deviceId)
        NotificationStateStore.setRealtimeServiceEnabled(appContext, true)
        // The device id and flag are saved before reconcile, which reads them back from the store.
        reconcile(appContext)
    }

    fun disable(context: Context) {
        val appContext = context.applicationContext
        NotificationStateStore.setRealtimeServiceEnabled(appContext, false)
        stop(appContext)
    }

    fun reconcile(context: Context) {
        val appContext = context.applicationContext
        val deviceId = NotificationStateStore.getDeviceId(appContext)
        // A blank id or "Not Available" counts as no device, so the service is stopped instead of
        // started.
        val shouldRun = NotificationStateStore.isRealtimeServiceEnabled(appContext) &&
            !AppVisibilityState.isForeground &&
            deviceId.isNotBlank() &&
            deviceId != "Not Available"

        if (shouldRun) {
            start(appContext, deviceId)
        } else {
            stop(appContext)
        }
    }

    fun onAppForegroundStateChanged(context: Context, isForeground: Boolean) {
        // The flag must be set before reconcile, which reads it.
        AppVisibilityState.isForeground = isForeground
        reconcile(context.applicationContext)
    }

    private fun start(context: Context, deviceId: String) {
        val intent = Intent(context, NotificationForegroundService::class.java)
            .putExtra(NotificationForegroundService.EXTRA_DEVICE_ID, deviceId)
        // From Android O a background start goes through startForegroundService; older versions
        // use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }

    private fun stop(context: Context) {
        context.stopService(Intent(context, NotificationForegroundService::class.java))
    }
}
