package app.tvplus.streaming

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Calls must reach syncTokenAsync through initialize, onDeviceIdAvailable or onNewToken, since
 * only these are public.
 */
object FirebasePushManager {
    private const val TAG = "FirebasePushManager"
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun initialize(context: Context) {
        if (!ensureInitialized(context)) {
            Log.i(TAG, "Firebase push config is not set. Skipping FCM init.")
            return
        }
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        syncTokenAsync(context)
    }

    fun onDeviceIdAvailable(context: Context, deviceId: String) {
        // The id is saved before syncing, because syncTokenAsync reads it back from the store
        // rather than taking it as an argument.
        NotificationStateStore.saveDeviceId(context.applicationContext, deviceId)
        syncTokenAsync(context.applicationContext)
    }

    fun onNewToken(context: Context, token: String) {
        val appContext = context.applicationContext
        // The token is stored first, so it is kept even when no device id exists yet and the sync
        // below returns early.
        NotificationStateStore.saveFcmToken(appContext, token)
        syncTokenAsync(appContext, token)
    }

    private fun syncTokenAsync(context: Context, knownToken: String? = null) {
        val appContext = context.applicationContext
        if (!ensureInitialized(appContext)) return
        val deviceId = NotificationStateStore.getDeviceId(appContext)
        // With no usable device id nothing is sent; a later onDeviceIdAvailable call starts the
        // sync again.
        if (deviceId.isBlank() || deviceId == "Not Available") return

        scope.launch {
            // runCatching turns a failed token fetch into null, which the blank check below then
            // reports.
            val token = knownToken ?: runCatching {
                FirebaseMessaging.getInstance().token.await()
            }.getOrNull()
            if (token.isNullOrBlank()) {
                Log.w(TAG, "FCM token unavailable.")
                return@launch
            }
            // Saved again here because the token may have just been fetched rather than passed in.
            NotificationStateStore.saveFcmToken(appContext, token)

            // A fresh client is made for each sync and closed in finally, whether registration
            // succeeds or throws.
            val api = NetworkModule.provideHttpClient()
            try {
                val response = TrialRequestService(api).registerPushToken(
                    PushTokenRegistrationPayload(
                        deviceId,
                        token,
                        "fcm",
                        DevicePresenceManager.appVersion(appContext),
                        Build.MODEL ?: "unknown",
                        Build.DEVICE ?: "unknown"
                    )
                )
                // A null or unsuccessful reply is only logged; nothing retries until the next
                // trigger sends the token again.
                if (response == null || !response.success) {
                    Log.w(TAG, "Push token registration was not acknowledged.")
                }
            } catch (error: Throwable) {
                Log.w(TAG, "Push token sync failed: ${error.message}", error)
            } finally {
                api.close()
            }
        }
    }

    private fun ensureInitialized(context: Context): Boolean {
        // If any FirebaseApp already exists it is used as is, and the options built below are
        // never applied.
        if (FirebaseApp.getApps(context).isNotEmpty()) return true

        val appId = "YOUR_FIREBASE_APP_ID".trim()
        val apiKey = "YOUR_FIREBASE_API_KEY".trim()
        val projectId = "YOUR_FIREBASE_PROJECT_ID".trim()
        val senderId = "YOUR_FIREBASE_SENDER_ID".trim()
        val storage = "YOUR_FIREBASE_STORAGE_BUCKET".trim()

        // The storage bucket is optional, but if any of the other four values is blank, Firebase
        // stays uninitialized and all push work is skipped.
        if (appId.isBlank() || apiKey.isBlank() || projectId.isBlank() || senderId.isBlank()) {
            return false
        }

        val options = FirebaseOptions.Builder()
            .setApplicationId(appId)
            .setApiKey(apiKey)
            .setProjectId(projectId)
            .setGcmSenderId(senderId)
            .apply {
                if (storage.isNotBlank()) {
                    setStorageBucket(storage)
                }
            }
            .build()

        FirebaseApp.initializeApp(context, options)
        return true
    }
}
