/*
 * Reports an app session for one device to trialRequestService as "start", "heartbeat" and "stop"
 * presence events. All three share a random session id made on each start. start sends the start
 * event at once and then a heartbeat every 60 seconds. stop cancels the heartbeats and sends the
 * stop event with values captured before the fields are cleared. shutdown cancels the scope only
 * after that stop event finishes.
 */
package app.tvplus.streaming

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DevicePresenceManager(
    private val trialRequestService: TrialRequestService,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    private var heartbeatJob: Job? = null
    private var stopEventJob: Job? = null
    private var currentDeviceId: String? = null
    private var currentSessionId: String? = null
    private var currentAppVersion: String = "unknown"
    private var currentDeviceType: String = "unknown"

    fun start(deviceId: String, appVersion: String, deviceType: String = "unknown") {
        val normalized = deviceId.trim()
        // The id is trimmed first, and blank ids or the literal "Not Available" are ignored.
        if (normalized.isBlank() || normalized == "Not Available") return

        if (heartbeatJob?.isActive == true && currentDeviceId == normalized) {
            return
        }

        // Switching to another device first closes the previous session with its own stop event,
        // before a new session id replaces it.
        stop(sendStopEvent = true)
        currentDeviceId = normalized
        currentSessionId = UUID.randomUUID().toString()
        currentAppVersion = appVersion
        currentDeviceType = deviceType.ifBlank { "unknown" }

        scope.launch { sendEvent(eventType = "start") }
        heartbeatJob = scope.launch {
            while (isActive) {
                // The wait comes before the send, so the first heartbeat goes out 60 seconds after
                // the start event, not with it.
                delay(HEARTBEAT_INTERVAL_MS)
                sendEvent(eventType = "heartbeat")
            }
        }
    }

    fun stop(sendStopEvent: Boolean = true) {
        heartbeatJob?.cancel()
        heartbeatJob = null

        // The fields are copied into locals before they are cleared. The stop event is sent later
        // on another coroutine, and reading the fields then would find nulls and send nothing.
        val deviceId = currentDeviceId
        val sessionId = currentSessionId
        val appVersion = currentAppVersion
        val deviceType = currentDeviceType

        currentDeviceId = null
        currentSessionId = null
        currentDeviceType = "unknown"

        // With no active session, as when stop runs twice or before any start, no stop event is
        // sent.
        if (sendStopEvent && deviceId != null && sessionId != null) {
            stopEventJob = scope.launch {
                sendEvent(
                    eventType = "stop",
                    deviceId = deviceId,
                    sessionId = sessionId,
                    appVersion = appVersion,
                    deviceType = deviceType
                )
            }
        }
    }

    fun shutdown() {
        stop(sendStopEvent = true)
        // The scope is cancelled only once the stop event launched above has been sent.
        stopEventJob?.invokeOnCompletion { scope.cancel() } ?: scope.cancel()
    }

    /**
     * The default arguments read the fields when sendEvent is called, so start and heartbeat
     * events use the live session. stop instead passes the values it captured.
     */
    private suspend fun sendEvent(
        eventType: String,
        deviceId: String? = currentDeviceId,
        sessionId: String? = currentSessionId,
        appVersion: String = currentAppVersion,
        deviceType: String = currentDeviceType
    ) {
        if (deviceId == null) return
        if (sessionId == null) return

        val payload = DevicePresencePayload(
            deviceId = deviceId,
            sessionId = sessionId,
            eventType = eventType,
            appVersion = appVersion,
            deviceType = deviceType,
            deviceModel = Build.MODEL ?: "unknown",
            deviceName = Build.DEVICE ?: "unknown",
            timestampEpochSeconds = System.currentTimeMillis() / 1000L
        )

        // A null response and success == false both count as unacknowledged. Either way only a
        // warning is logged, and the event is not retried.
        val success = trialRequestService.sendDevicePresence(payload)?.success == true
        if (!success) {
            Log.w("DevicePresence", "Presence event '$eventType' was not acknowledged.")
        }
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 60_000L

        fun appVersion(context: Context): String {
            // Any exception from the package lookup, or a null versionName, gives "unknown".
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
            } catch (_: Exception) {
                "unknown"
            }
        }
    }
}
